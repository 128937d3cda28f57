/*
 * Wraps a JedisCluster so cache code can read and write raw byte keys and values on a cluster,
 * passing each call straight through and returning its reply.
 */
package com.velsaro.redis.cluster.service;

import redis.clients.jedis.JedisCluster;

/**
 * <p>
 * Commands on a redis cluster
 * </p>
 */
public class JedisClusterTemplate {
	private JedisCluster jedisCluster;

	public JedisClusterTemplate(JedisCluster jedisCluster) {
		this.jedisCluster = jedisCluster;
	}

	public byte[] get(byte[] key) {
		return jedisCluster.get(key);
	}

	public String setex(byte[] key, long seconds, byte[] value) {
		return jedisCluster.setex(key, seconds, value);
	}

	public String set(byte[] key, byte[] value) {
		return jedisCluster.set(key, value);
	}
}
