/*
 * Plain holder pairing a currency string with a description string.
 */
package com.selbefen.setnotifications.Classes;

public class Holiday
{
    public String Currency;

    public String Description;
}
