package com.velsaro.redis.single.lock;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>
 * This class is used for single redis distributed locks
 * </p>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE,ElementType.METHOD,ElementType.ANNOTATION_TYPE})
public @interface RedisSynchroized {
	/**
	 * methods added redis synchroized 
	 * @Example:1、'this.login'  2、'#{user}' user=request.getParameter("user")
	 */
	String key() default  "";
	
	/**
	 * redis have not obtained the lock, try to obtain the lock after the fixed time
	 */
	int expire() default 3600;//默认1小时
	
	/**
	 *  (k = expire / m )redis failed to get a lock, retry count m
	 */
	int time() default 0;

	/**
	 * whether the lock may be obtained more than once
	 */
	boolean manyTimes() default true;

	/**
	 * condition expression
	 */
	String condition() default "";
}
