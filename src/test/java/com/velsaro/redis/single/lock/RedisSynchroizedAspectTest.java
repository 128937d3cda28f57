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
	public static class Jobs {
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

	private Jobs locked(String... keys) {
		redis.del(keys);
		AspectJProxyFactory factory = new AspectJProxyFactory(new Jobs());
		factory.addAspect(new RedisSynchroizedAspect(new JedisTemplate(new JedisPool("localhost", 6379))));
		return factory.getProxy();
	}

	@Test
	public void heldLockSkipsTheMethod() {
		Jobs jobs = locked("lock:bob");
		assertEquals("bob1", jobs.once("bob"));
		assertNull(jobs.once("bob"));
		assertEquals(true, redis.ttl("lock:bob") > 3500);
		assertEquals("bob2", jobs.many("bob"));
		assertEquals("bob3", jobs.many("bob"));
		assertEquals(false, redis.exists(Jobs.class.getName() + ".many"));
	}

	@Test
	public void falseConditionRunsUnlockedAndRetryWaitsForExpiry() {
		Jobs jobs = locked("lock:if", "lock:retry");
		assertEquals("ann1", jobs.ifBob("ann"));
		assertEquals("ann2", jobs.ifBob("ann"));
		assertEquals("bob3", jobs.retry("bob"));
		assertEquals("bob4", jobs.retry("bob"));
	}
}
