package com.honeywell.barcode;

/**
 * Stand-in for the outside decoder SDK's Symbology, which no registry serves. SYMS lists the
 * symbology ids the project names in KDCSWConstants (postal groups excluded, as they are values
 * of one decoder property, not symbologies), in the same order.
 */
public class Symbology {
    public static final int[] SYMS = {
            0x1A010011, 0x1A010004, 0x1A010005, 0x1A011001, 0x1A011002, 0x1A011003, 0x1A011006, 0x1A011007,
            0x1A012001, 0x1A012003, 0x1A012004, 0x1A013001, 0x1A013003, 0x1A013004, 0x1A013007, 0x1A014001,
            0x1A015001, 0x1A014005, 0x1A016001, 0x1A006001, 0x1A018001, 0x1A019001, 0x1A01A001, 0x1A01B001,
            0x1A01C001, 0x1A01D001, 0x1A01E001, 0x1A01F001, 0x1A020001, 0x1A021001, 0x1A022001, 0x1A022002,
            0x1A022003, 0x1A023001, 0x1A024001, 0x1A025001, 0x1A026001, 0x1A026004, 0x1A027001, 0x1A028001,
            0x1A029001, 0x40010402, 0x1A02A001, 0x1A02F001, 0x1A160001, 0x1A161001, 0x1A02B001, 0x1A02C001,
            0x1A100001, 0x1A02D001
    };
}
