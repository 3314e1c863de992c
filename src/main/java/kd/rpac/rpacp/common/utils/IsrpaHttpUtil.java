/*
 * Builds the signed headers for a POST to the console. Each call draws its own timestamp and
 * random nonce. The parameters are joined as key=value& in key order, and timestamp, nonce and
 * token are appended. The SHA-256 digest of that text goes out as sign, next to the token.
 */
package kd.rpac.rpacp.common.utils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class IsrpaHttpUtil {

	/**
	 * 控制台POST请求的加签header：sign为按key排序的参数、时间戳、随机串和accessToken的SHA-256摘要
	 */
	public static Map<String, String> getSignaPostHeader(Map<String, Object> paramMap, String accessToken) throws Exception {
		String timestamp = String.valueOf(System.currentTimeMillis());
		String nonce = UUID.randomUUID().toString().replace("-", "");
		StringBuilder text = new StringBuilder();
		// The TreeMap sorts the keys so the sign does not depend on the caller's map order, e.g.
		// {b=2, a=1} gives "a=1&b=2&"; a null key would throw here.
		for (Map.Entry<String, Object> entry : new TreeMap<>(paramMap).entrySet()) {
			text.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
		}
		text.append(timestamp).append(nonce).append(accessToken);
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.toString().getBytes(StandardCharsets.UTF_8));

		Map<String, String> header = new HashMap<>();
		header.put("Content-Type", "application/json;charset=UTF-8");
		header.put("accessToken", accessToken);
		header.put("timestamp", timestamp);
		header.put("nonce", nonce);
		// %064x pads with leading zeros, so sign is always 64 hex digits, even when the digest
		// starts with zero bytes.
		header.put("sign", String.format("%064x", new BigInteger(1, digest)));
		return header;
	}
}
