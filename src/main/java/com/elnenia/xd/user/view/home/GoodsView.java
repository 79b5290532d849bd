/*
 * Declares an empty class with no fields or methods.
 */
package com.elnenia.xd.user.view.home;

public class GoodsView
{
}
