/*
 * Runs annotated methods only while holding a redis key set with NX and an expiry; a caller that
 * still cannot take the key after its retries gets null, and the method does not run. The key and
 * the optional condition are templates that CommontUtil fills from the call's arguments.
 */
package com.velsaro.redis.single.lock;

import com.velsaro.redis.single.service.JedisTemplate;
import com.velsaro.redis.util.CommontUtil;
import com.velsaro.util.logs.LogUtil;

import java.lang.reflect.Method;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;

import redis.clients.jedis.params.SetParams;

/**
 * <p>
 * Takes the single redis distributed lock around methods annotated with {@link RedisSynchroized}
 * </p>
 */
@Aspect
public class RedisSynchroizedAspect {
	private JedisTemplate jedisTemplate;

	public RedisSynchroizedAspect(JedisTemplate jedisTemplate) {
		this.jedisTemplate = jedisTemplate;
	}

	@Around("@annotation(com.velsaro.redis.single.lock.RedisSynchroized) || @within(com.velsaro.redis.single.lock.RedisSynchroized)")
	public Object around(ProceedingJoinPoint joinPoint) throws Throwable {
		String an = "RedisSynchroized";
		MethodSignature signature = (MethodSignature) joinPoint.getSignature();
		//the method of the target class, whose parameter names can be read
		Method method = joinPoint.getTarget().getClass().getMethod(signature.getName(), signature.getParameterTypes());
		// An annotation on the method overrides the one on its class.
		RedisSynchroized lock = method.getAnnotation(RedisSynchroized.class);
		if(null == lock) {
			lock = method.getDeclaringClass().getAnnotation(RedisSynchroized.class);
		}
		Object[] args = joinPoint.getArgs();
		// A non-empty condition that does not evaluate to the string "true" skips locking entirely
		// and runs the method directly.
		if(!lock.condition().isEmpty()
				&& !"true".equals(CommontUtil.valiCondition(CommontUtil.getConditionOrKey(lock.condition(), method, args, an), an))) {
			return joinPoint.proceed();
		}
		String key = CommontUtil.getConditionOrKey(lock.key(), method, args, an);
		if(key.isEmpty()) {
			key = method.getDeclaringClass().getName() + "." + method.getName();
		}
		SetParams params = SetParams.setParams().nx().ex(lock.expire());
		// With NX the reply is null when the key already exists, so a null reply means another
		// holder has the lock.
		boolean locked = null != jedisTemplate.set(key, "locked", params);
		//retry m times, k = expire / m seconds apart
		for(int i = 0; !locked && i < lock.time(); i++) {
			// Example: expire 1 and time 1 give one retry after 1000 ms, by which time a 1-second
			// key has lapsed.
			Thread.sleep(lock.expire() / lock.time() * 1000L);
			locked = null != jedisTemplate.set(key, "locked", params);
		}
		if(!locked) {
			LogUtil.info("{} {} did not get the lock {}", new Object[]{an, method.getName(), key});
			return null;
		}
		try {
			return joinPoint.proceed();
		} finally {
			// Without manyTimes the key stays until it expires and refuses later calls; with it,
			// finally deletes the key even when the method throws.
			if(lock.manyTimes()) {
				jedisTemplate.del(key);
			}
		}
	}
}
