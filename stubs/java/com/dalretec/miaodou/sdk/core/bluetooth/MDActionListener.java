// Stand-in for the Miaodou door SDK's MDActionListener (outside code not available): what
// MiaodouKeyAgent reports to the app. Actions and error codes: see MiaodouKeyAgent.
package com.dalretec.miaodou.sdk.core.bluetooth;

import com.dalretec.miaodou.sdk.core.model.BigSurprise;
import com.dalretec.miaodou.sdk.core.model.MDVirtualKey;

import java.util.List;

public interface MDActionListener {

    void findAvaliableKey(MDVirtualKey key);

    void onError(int action, int errorCode);

    void onError(int action, int errorCode, MDVirtualKey key);

    void onComplete(int action, MDVirtualKey key);

    void onDisconnect();

    void onOpendoorGetSurpirsed(List<BigSurprise> surprise);

    void scaningDevices();
}
