/*
 * Static helpers for checking and formatting input: a check-character validator and a formatter
 * for identifier strings, an email check, a network check, and a currency formatter for es-CL.
 */
package com.renvinix.echeckit.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Patterns;

import java.text.NumberFormat;
import java.util.Locale;

public class Validations {
    @SuppressWarnings("unused")
    public static boolean validarRut(String rut) {

        boolean validacion = false;
        // Any exception, as from an empty, null or non-numeric body, leaves the result false.
        try {
            rut = rut.toUpperCase();
            rut = rut.replace(".", "");
            rut = rut.replace("-", "");
            int rutAux = Integer.parseInt(rut.substring(0, rut.length() - 1));

            char dv = rut.charAt(rut.length() - 1);

            // Digits are taken from the right, weighted 9 to 4 in a repeating cycle, and summed
            // modulo 11 starting from 1. An s of 1 to 10 maps to the characters '0' to '9', and 0
            // maps to 'K', which is why the input is uppercased. For "12-5": (1+2*9)%11=8, then
            // (8+1*8)%11=5, which gives '5', so the input passes.
            int m = 0, s = 1;
            for (; rutAux != 0; rutAux /= 10) {
                s = (s + rutAux % 10 * (9 - m++ % 6)) % 11;
            }
            if (dv == (char) (s != 0 ? s + 47 : 75)) {
                validacion = true;
            }

        } catch (java.lang.NumberFormatException e) {
        } catch (Exception e) {
        }
        return validacion;
    }

    public static final boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    public static boolean isInternetAvailable(Context context) {
        final ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // True only when an active network reports connected; this does not test whether any
        // server can be reached.
        return networkInfo != null && networkInfo.isConnected();

    }

    public static String formatNumberAsCurrency(String number) {
        if (number == null) {
            return "";
        }
        NumberFormat format = NumberFormat.getCurrencyInstance(new Locale("es", "CL"));

        // Every non-digit is dropped, so "1.500" and "$1500" both format 1500; more digits than a
        // long can hold make parseLong throw.
        String numbers = number.replaceAll("[^\\d]", "");

        if (numbers.isEmpty())
            return "";
        else
            return format.format(Long.parseLong(numbers));
    }

    @SuppressWarnings("unused")
    public static String formatearRut(String rut) {

        int cont = 0;
        if (rut.length() == 0) {
            return "";
        } else {
            rut = rut.replace(".", "");
            rut = rut.replace("-", "");
            int largo = rut.length();
            System.out.println(largo);
            // An input made only of dots and hyphens is empty again at this point.
            if (rut.length() == 0) {
                return "";
            } else {
                // A dot goes after every three body characters counted from the right, but never
                // before the first: "123456785" becomes "12.345.678-5", while "1234" becomes
                // "123-4".
                String rutformateado = "-" + rut.substring(rut.length() - 1);
                for (int i = rut.length() - 2; i >= 0; i--) {
                    rutformateado = rut.substring(i, i + 1) + rutformateado;
                    cont++;
                    if (cont == 3 && i != 0) {
                        rutformateado = "." + rutformateado;
                        cont = 0;
                    }
                }
                return rutformateado;
            }
        }
    }
}
