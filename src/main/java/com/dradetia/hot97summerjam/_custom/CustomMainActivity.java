package com.dradetia.hot97summerjam._custom;

import com.dradetia.hot97summerjam.activities.MainActivity;

/**
 * The home screen as the splash screen starts it, by name.
 */
public class CustomMainActivity extends MainActivity {
}
