/*
 * Plain holder of an alarm's flags, sector number and time value.
 */
package com.selbefen.setnotifications.Classes;

public class Alarm
{
    public boolean IsActive;

    public boolean Open;

    public int NumberSector;

    public int Time;

    public boolean IsCustom;
}
