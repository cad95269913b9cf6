/*
 * Turns a non-negative integer into a fixed five-character base-36 string, using a lookup map,
 * built once per instance, of the digits 0-9 followed by A-Z.
 */
package it.smi.adex.utils.ixutils;

import java.util.HashMap;

public class Base36 {
	/**
	 * Questa classe mi serve per effettuare conversioni dei numeri in base 36
	 */
	private static int base36 = 36;
	private final HashMap<Integer, Character> mappaBase36;
	public Base36() {
		int num = 0;
		this.mappaBase36 = new HashMap<Integer, Character>();
		for (char c ='0'; c <= '9'; ++c) {
			this.mappaBase36.put(num, c);
			num++;
		}
		for (char c ='A'; c <= 'Z'; ++c) {
			this.mappaBase36.put(num, c);
			num++;
		}
	}	
	public String convert(Integer numero) {
		if (numero == null) return null;
		char[] stringa5 = new char[5];
		int resto = 0;
		int cifra = 0;
		boolean stop = false; 
		// Digits are filled from the rightmost slot, and once the quotient reaches zero the
		// remaining slots get '0'. For example, 100 gives 28 ('S') and then 2, so the result is
		// "0002S". Values from 36^5 upward keep only their lowest five digits.
		for (int i=4; i>=0; i--) {
			if (!stop) {
				resto = numero % base36;
				numero = numero / base36;
				cifra = resto;
				if (numero == 0) stop = true;
				stringa5[i] = mappaBase36.get(cifra);
			} else {
				stringa5[i] = '0';
			}
		}
		return String.valueOf(stringa5);
	}
}
