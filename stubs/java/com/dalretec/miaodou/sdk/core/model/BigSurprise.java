// Stand-in for the Miaodou door SDK's BigSurprise (outside code not available). The callers use
// only the type (MDActionListener.onOpendoorGetSurpirsed); the stand-in lock sends no surprises.
package com.dalretec.miaodou.sdk.core.model;

public class BigSurprise {
}
