package mivoro.onsight.services;

public class DecimalToIntConverter
{
    public static boolean Convert(double numberToTest){
        return numberToTest == (int) numberToTest;
    }
}
