package com.syvavex.melbitsworld.resources;

public final class R
{
    private R() {}

    public static final class drawable
    {
        private drawable() { }
        public static final int notify_icon_small       = 2131099798;
    }

}
