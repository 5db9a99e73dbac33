/*
 * Builds a STUN message for the given remote address with a random transaction number and a
 * five-character random value, both drawn from one shared SecureRandom.
 */
package com.obviza.app.media;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.zoolu.stojan.stun.message.STUNMessageBuilder;

public class Stun {
	private static final String ALLOWED_CHARACTERS = "7599466483973386934226859583984648543683";

	private static final SecureRandom random = new SecureRandom();

	private static String getRandomString(int sizeOfRandomString) {
		StringBuilder sb = new StringBuilder(sizeOfRandomString);
		for (int i = 0; i < sizeOfRandomString; ++i)
			sb.append(ALLOWED_CHARACTERS.charAt(random.nextInt(ALLOWED_CHARACTERS.length())));
		return sb.toString();
	}

	public static byte[] getStun(byte[] remoteAddress) {

		STUNMessageBuilder builder = new STUNMessageBuilder();
		builder.messageType(0, 1);
		// nextInt(8001) yields 0 to 8000, so adding 1000 gives a transaction number from 1000 to
		// 9000 inclusive.
		builder.transaction(BigInteger.valueOf(random.nextInt(8001) + 1000));

		builder.value(6, Stun.getRandomString(5).getBytes());
		builder.value(10, remoteAddress);

		return builder.build();

	}

}
