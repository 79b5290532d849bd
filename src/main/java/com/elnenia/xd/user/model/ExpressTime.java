package com.elnenia.xd.user.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * times starts as an empty list, so it can be iterated without a null check.
 */
public class ExpressTime implements Serializable
{
    public String day = "";
    public String date = "";
    public ArrayList<String> times = new ArrayList<String>();
}
