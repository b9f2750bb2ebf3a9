// Stand-in for the separate paid unlocker app, which is not part of this project. Only its
// package name is used: the app looks for an installed package of that name.
package de.belberel.android.moviecollection.unlocker;

public class Lock {
}
