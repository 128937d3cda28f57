/*
 * Runs each redis command on a pooled Jedis connection through execute, which every public method
 * shares: byte-array get and set forms, plus a string set with parameters and del for the lock
 * aspect.
 */
package com.velsaro.redis.single.service;

import java.util.function.Function;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.params.SetParams;

/**
 * <p>
 * Commands on a single redis, each on a connection borrowed from the pool
 * </p>
 */
public class JedisTemplate {
	private JedisPool jedisPool;

	public JedisTemplate(JedisPool jedisPool) {
		this.jedisPool = jedisPool;
	}

	private <T> T execute(Function<Jedis, T> command) {
		// Closing the connection with try-with-resources hands it back to the pool even when the
		// command throws.
		try (Jedis jedis = jedisPool.getResource()) {
			return command.apply(jedis);
		}
	}

	public byte[] get(byte[] key) {
		return execute(jedis -> jedis.get(key));
	}

	public String setex(byte[] key, long seconds, byte[] value) {
		return execute(jedis -> jedis.setex(key, seconds, value));
	}

	public String set(byte[] key, byte[] value) {
		return execute(jedis -> jedis.set(key, value));
	}

	public String set(String key, String value, SetParams params) {
		return execute(jedis -> jedis.set(key, value, params));
	}

	public long del(String key) {
		return execute(jedis -> jedis.del(key));
	}
}
