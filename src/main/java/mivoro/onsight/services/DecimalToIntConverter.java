/*
 * True when the value equals its int cast: 3.0 gives true, 3.5 gives false.
 */
package mivoro.onsight.services;

public class DecimalToIntConverter
{
    public static boolean isWholeNumber(double numberToTest){
        return numberToTest == (int) numberToTest;
    }
}
