/*
 * Drives RedisSynchroizedAspect through a Spring AspectJ proxy against redis on localhost:6379. It
 * checks that a held key makes the call return null, that a false condition bypasses the lock, and
 * that a retry succeeds once the key expires.
 */
package com.velsaro.redis.single.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.velsaro.redis.single.service.JedisTemplate;

import org.junit.Test;
import org.springframework.aop.aspectj.annotation.AspectJProxyFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

public class RedisSynchroizedAspectTest {

	@RedisSynchroized
	public static class Service {
		/**
		 * Shared by all four methods, so each result's number counts every call so far on this
		 * instance.
		 */
		public int calls;

		public String many(String user) {
			return user + ++calls;
		}

		@RedisSynchroized(key = "lock:#{user}", manyTimes = false)
		public String once(String user) {
			return user + ++calls;
		}

		@RedisSynchroized(key = "lock:if", condition = "'#{user}' == 'bob'", manyTimes = false)
		public String ifBob(String user) {
			return user + ++calls;
		}

		@RedisSynchroized(key = "lock:retry", expire = 1, time = 1, manyTimes = false)
		public String retry(String user) {
			return user + ++calls;
		}
	}

	private final Jedis redis = new Jedis("localhost", 6379);

	/**
	 * Deleting the keys first keeps locks left by earlier runs from refusing the first call.
	 */
	private Service locked(String... keys) {
		redis.del(keys);
		AspectJProxyFactory factory = new AspectJProxyFactory(new Service());
		factory.addAspect(new RedisSynchroizedAspect(new JedisTemplate(new JedisPool("localhost", 6379))));
		return factory.getProxy();
	}

	@Test
	public void heldLockSkipsTheMethod() {
		Service service = locked("lock:bob");
		assertEquals("bob1", service.once("bob"));
		assertNull(service.once("bob"));
		// Shows that once's key is kept and that the default expiry exceeds 3500 seconds.
		assertEquals(true, redis.ttl("lock:bob") > 3500);
		assertEquals("bob2", service.many("bob"));
		assertEquals("bob3", service.many("bob"));
		// many has only the class annotation, so its key is the class and method name, and it is
		// gone after the call.
		assertEquals(false, redis.exists(Service.class.getName() + ".many"));
	}

	@Test
	public void falseConditionRunsUnlockedAndRetryWaitsForExpiry() {
		Service service = locked("lock:if", "lock:retry");
		assertEquals("ann1", service.ifBob("ann"));
		assertEquals("ann2", service.ifBob("ann"));
		// The numbers continue from ifBob's two calls; the second retry waits one second for the
		// key to lapse.
		assertEquals("bob3", service.retry("bob"));
		assertEquals("bob4", service.retry("bob"));
	}
}
