package com.syvavex.melbitsworld;

/**
 * Holds string constants for the app's declared permissions, grouped by kind.
 */
public  final class Manifest
{

    /*  Careful - Naming needs to match the real ones used in the manifest, and any other components */
    public static final class permission { public static final String	C2D_MESSAGE	= "com.syvavex.melbitsworld.permission.C2D_MESSAGE"; 	}





}
