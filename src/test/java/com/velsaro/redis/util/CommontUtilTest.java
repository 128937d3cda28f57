/*
 * Tests CommontUtil's key templates, condition evaluation and caching. A test aspect fills the key
 * user:#{user} from find's argument and caches through either a single redis at localhost:6379 or
 * a cluster at localhost:7000, chosen by which template field is set. Each cache test calls find
 * twice and expects the target to run once.
 */
package com.velsaro.redis.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.velsaro.exception.ExceptionRediscacheInvalid;
import com.velsaro.exception.ExceptionRediscacheKeyInvalid;
import com.velsaro.redis.cluster.service.JedisClusterTemplate;
import com.velsaro.redis.single.service.JedisTemplate;

import java.lang.reflect.Method;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.junit.Test;
import org.springframework.aop.aspectj.annotation.AspectJProxyFactory;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.UnifiedJedis;

public class CommontUtilTest {

	public static class UserService {
		public int calls;

		public String find(String user) {
			calls++;
			return "found " + user;
		}
	}

	@Aspect
	public static class CacheAspect {
		JedisTemplate single;
		JedisClusterTemplate cluster;
		/**
		 * Passed through as the cache time: 60 yields a key that expires within 60 seconds, and -1
		 * yields one with no expiry.
		 */
		int time;

		@Around("execution(* find(..))")
		public Object around(ProceedingJoinPoint joinPoint) throws Throwable {
			Method method = ((MethodSignature) joinPoint.getSignature()).getMethod();
			// The label given here is the prefix of the error messages checked below.
			String key = CommontUtil.getConditionOrKey("user:#{user}", method, joinPoint.getArgs(), "RedisCache");
			return single != null ? CommontUtil.getRedisCacheInfo(single, key, joinPoint, time)
					: CommontUtil.getRedisClusterCacheInfo(cluster, key, joinPoint, time);
		}
	}

	private static Method find() throws NoSuchMethodException {
		return UserService.class.getMethod("find", String.class);
	}

	@Test
	public void keyTemplateTakesArgumentsByName() throws Exception {
		Object[] args = { "bob" };
		assertEquals("user:bob:x", CommontUtil.getConditionOrKey("user:#{user}:x", find(), args, "RedisCache"));
		// Text with no placeholder comes back unchanged.
		assertEquals("user:x", CommontUtil.getConditionOrKey("user:x", find(), args, "RedisCache"));
		try {
			// A null argument for a placeholder is rejected with a message naming the label and
			// the placeholder.
			CommontUtil.getConditionOrKey("user:#{user}", find(), new Object[] { null }, "RedisCache");
			fail();
		} catch (ExceptionRediscacheKeyInvalid e) {
			assertEquals("RedisCache key() #{user} not is null!", e.getMessage());
		}
	}

	@Test
	public void conditionIsEvaluated() throws Exception {
		assertEquals("true", CommontUtil.valiCondition("'bob' == 'bob'", "RedisCache"));
		// An expression that throws and one that uses a type reference are both expected to be
		// rejected with the same message form.
		for (String condition : new String[] { "1 / 0", "T(Boolean).TRUE" }) {
			try {
				CommontUtil.valiCondition(condition, "RedisCache");
				fail();
			} catch (ExceptionRediscacheInvalid e) {
				assertEquals("RedisCache condition() '" + condition + "' is error!", e.getMessage());
			}
		}
	}

	/**
	 * Deletes the key first so the first call misses; the returned value is the key's TTL after
	 * caching.
	 */
	private static long secondCallComesFromRedis(CacheAspect aspect, UnifiedJedis redis) {
		redis.del("user:bob");
		UserService service = new UserService();
		AspectJProxyFactory factory = new AspectJProxyFactory(service);
		factory.addAspect(aspect);
		UserService proxy = factory.getProxy();
		assertEquals("found bob", proxy.find("bob"));
		assertEquals("found bob", proxy.find("bob"));
		// calls is read on the target, not the proxy, so it counts only real runs of find.
		assertEquals(1, service.calls);
		return redis.ttl("user:bob");
	}

	@Test
	public void cachesOnSingleRedis() {
		CacheAspect aspect = new CacheAspect();
		aspect.single = new JedisTemplate(new JedisPool("localhost", 6379));
		aspect.time = 60;
		try (UnifiedJedis redis = new UnifiedJedis(new HostAndPort("localhost", 6379))) {
			long ttl = secondCallComesFromRedis(aspect, redis);
			assertEquals(true, ttl > 0 && ttl <= 60);
		}
	}

	@Test
	public void cachesOnClusterWithoutExpiry() {
		// JedisCluster is a UnifiedJedis, so the same client both backs the template and inspects
		// the key.
		try (JedisCluster redis = new JedisCluster(new HostAndPort("localhost", 7000))) {
			CacheAspect aspect = new CacheAspect();
			aspect.cluster = new JedisClusterTemplate(redis);
			aspect.time = -1;
			// A TTL of -1 is the redis reply for a key that exists with no expiry.
			assertEquals(-1, secondCallComesFromRedis(aspect, redis));
		}
	}
}
