/*
 * Static constants: lockKey is a mutable public string, and testDeviceIds is an array of device id
 * strings. AppClass adds these ids to the ads request configuration as test devices.
 */
package com.zalratec.textclip.etc;

public class TestDevices {

    public static String lockKey = "lock";

    /**
     * The array reference is final, but any code can still replace its elements.
     */
    public static final String[] testDeviceIds = new String[] {
            "3E1D9E0CDDF7C9868351C3EDA8E6B1FB",
            "CA57602BB56230FB886D6AA927EA2E20",
            "D12C3E46C3D4674C148F9D10817FBEE0",
            "CCB1C318C6A76CA6F16FE8D2970F9161",
            "793D887135AB045F03F8B181003FC0E0",
            "1EF43B8D0D074A3F5DBB46F3D99EE66B",
            "1BB8C22BA881240FF278F93A85177393",
            "6969D7D71D0CB5474D5EA488DC537AD0",
            "CF3FA49C280008F90DE553C1704EC723",
            "DE7951BF2E50533802683DDED23AE168",
            "B16248AC19097C0C01F2C36109C0DC0D",
            "E7F5DC81C5853265D3CA7ADA321076C9",
    };
}
