package com.util.text;

import java.util.Random;

/**
 * Offers a nickname: a capitalised run of letters followed by digits, e.g. generate(5, 2) gives
 * "Kovax27". It never contains ':'.
 */
public class UserNameGenerator {
	private static final String VOWELS = "aeiou";
	private static final String CONSONANTS = "bcdfghjklmnprstvwxz";
	private static Random random = new Random();

	public static String generate(int letters, int digits) {
		StringBuilder name = new StringBuilder();
		for (int i = 0; i < letters; i++) {
			String set = (i % 2 == 0) ? CONSONANTS : VOWELS;
			char c = set.charAt(random.nextInt(set.length()));
			name.append(i == 0 ? Character.toUpperCase(c) : c);
		}
		for (int i = 0; i < digits; i++) {
			name.append(random.nextInt(10));
		}
		return name.toString();
	}
}
