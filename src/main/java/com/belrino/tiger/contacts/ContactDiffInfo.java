package com.belrino.tiger.contacts;

/**
 * One difference between the local Gmail contacts and the uploaded ones: value is the address,
 * name its contact name.
 */
public class ContactDiffInfo
{
    public static enum DiffType
    {
        ADD, UPDATE, DELETE
    }

    public String value;
    public String name;
    public DiffType diffType;
}
