package de.belberel.android.moviecollection.activities;

import android.app.Activity;

/**
 * Build scaffolding only: the drawer names this screen, which the settings and info issue writes.
 * It lets the main screen compile on this branch and is to be replaced by that screen.
 */
public class ContactDeveloperActivity extends Activity {
}
