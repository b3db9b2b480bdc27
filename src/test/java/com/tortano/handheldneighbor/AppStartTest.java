package com.tortano.handheldneighbor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.tortano.handheldneighbor.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Host;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void firstRunShowsTheGuideAndStartUseLeadsToLogin() {
        Host host = new Host();
        host.launch();
        assertTrue(host.app instanceof MyApplication);
        assertEquals(View.VISIBLE, host.view("vp_welcome").getVisibility());

        host.click("tv_start_use");
        host.idle(1500);

        assertTrue(host.top() instanceof LoginActivity);
        host.view("et_username");
        host.view("et_password");
    }
}
