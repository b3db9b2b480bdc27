package com.tortano.handheldneighbor.adapter;

import android.support.v4.b.l;
import android.support.v4.b.q;
import android.support.v4.b.u;

import java.util.ArrayList;

public class PagerFragmentAdapter extends u {
    ArrayList<l> fragments;

    /**
     * The fragment list is held as given, and positions index straight into it.
     */
    public PagerFragmentAdapter(q fm, ArrayList<l> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public l a(int position) {
        return fragments.get(position);
    }

    @Override
    public int b() {
        return fragments.size();
    }
}
