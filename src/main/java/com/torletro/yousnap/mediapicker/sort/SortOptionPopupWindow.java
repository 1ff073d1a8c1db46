/*
 * Empty deprecated class with no fields or methods of its own.
 */
package com.torletro.yousnap.mediapicker.sort;

@Deprecated
public class SortOptionPopupWindow
{
}
