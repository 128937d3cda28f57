package com.velsaro.redis.util;

import com.velsaro.exception.ExceptionRediscacheInvalid;
import com.velsaro.exception.ExceptionRediscacheKeyInvalid;
import com.velsaro.redis.cluster.service.JedisClusterTemplate;
import com.velsaro.redis.single.service.JedisTemplate;
import com.velsaro.util.encryption.SerializingUtil;
import com.velsaro.util.logs.LogUtil;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;

import org.aspectj.lang.ProceedingJoinPoint;
import org.springframework.core.LocalVariableTableParameterNameDiscoverer;
import org.springframework.expression.Expression;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.SimpleEvaluationContext;
import org.springframework.expression.spel.support.StandardEvaluationContext;

/**
 * <p>
 * This class collects commonly used methods
 * </p>
 */
public class CommontUtil {
	/**
	 * Get the parameter name
	 */
	private static LocalVariableTableParameterNameDiscoverer parameterNameDiscoverer = new LocalVariableTableParameterNameDiscoverer();
	/**
	 * spring el expression
	 */
	private static ExpressionParser parser = new SpelExpressionParser();
	
	/**
	 * <p>
	 * Analytical condition
	 * </p>
	 * @param condition : Expressions to be parsed 要解析的key
	 * @param objMethod : method 方法类
	 * @param objects : Method parameter values 方法参数
	 * @param an : annotation name used in error messages
	 * @return key
	 * @throws ExceptionRediscacheKeyInvalid 
	 */
 	public static String getConditionOrKey(String condition,Method objMethod,Object []objects,String an) throws ExceptionRediscacheKeyInvalid, ExceptionRediscacheInvalid {
		String condition_ = "";
		if(condition.contains("#{")) {
			
			// Splitting "user:#{user}:x" gives "user:" and "user}:x", which produce "user:" +
			// parseKey("#user") + ":x".
			String[] parts = condition.split("#\\{");
			
			for(String s:parts) {
				if(s.contains("}")) {
					String name = s.split("}")[0];
					// Text before the first "}" becomes a "#name" SpEL expression, and the text
					// between that "}" and any next "}" is appended unchanged.
					condition_ += parseKey("#"+name,objMethod,objects,an)+(s.split("}").length > 1?s.split("}")[1]:"");
				} else {
					// Parts without "}", such as the text before the first "#{", are copied
					// literally.
					condition_ += s;
				}
			}
		} else {
			// Without "#{" the string is returned as is and nothing is evaluated.
			condition_ = condition;
		}
		return condition_;
	}
 	
 	/**
 	 * <p>
 	 * Get the returned object of the annotation cache method
 	 * </p>
 	 * @param time : expiry in seconds, zero or a negative value stores without expiry
 	 * @throws Throwable
 	 */
 	public static Object getRedisCacheInfo(JedisTemplate jedisTemplate,String key_,ProceedingJoinPoint joinPoint,int time) throws Throwable{
 		// The key bytes come from the default charset, and every read and write here encodes them
 		// the same way.
 		byte[] value = jedisTemplate.get(key_.getBytes());
 		if(null != value) {
 			//If the key exists, a redis query will be performed
 			LogUtil.debug("\n{\n　　　　　This method gets the value from the redis cache\n}");
 			return SerializingUtil.deserialize(value);
 		} else {
 			// execute method
			Object object =  joinPoint.proceed();
			//put data into redis
			if(time > 0) {
				jedisTemplate.setex(key_.getBytes(), time, SerializingUtil.serialize(object));
			} else {
				jedisTemplate.set(key_.getBytes(), SerializingUtil.serialize(object));
			}
			
			LogUtil.debug("\n{\n{　　　　　The return data of this method has been stored in the redis cache}\n}");
			return object;
 		}
 	}
 	
 	/**
 	 * <p>Take a key to the cluster service</p>
 	 * @param time : expiry in seconds, zero or a negative value stores without expiry
 	 * @throws Throwable
 	 */
 	public static Object getRedisClusterCacheInfo(JedisClusterTemplate jedisClusterTemplate,String key_,ProceedingJoinPoint joinPoint,int time) throws Throwable{
 		byte[] value = jedisClusterTemplate.get(key_.getBytes());
 		if(null != value) {
 			//If the key exists, a redis query will be performed
 			LogUtil.debug("\n{\n　　　　　This method gets the value from the redis cache\n}");
 			return SerializingUtil.deserialize(value);
 		} else {
 			// execute method
			Object object =  joinPoint.proceed();
			//put data into redis
			if(time > 0) {
				jedisClusterTemplate.setex(key_.getBytes(), time, SerializingUtil.serialize(object));
			} else {
				jedisClusterTemplate.set(key_.getBytes(), SerializingUtil.serialize(object));
			}
			
			LogUtil.debug("\n{\n{　　　　　The return data of this method has been stored in the redis cache}\n}");
			return object;
 		}
 	}
 	
	/**
	 * <p>
	 * Parse the redis key
	 * </p>
	 * @param key : Expressions to be parsed 要解析的key
	 * @param objMethod : method 方法类
	 * @param objects : Method parameter values 方法参数
	 * @param an : annotation name used in error messages
	 * @return key
	 * @throws ExceptionRediscacheKeyInvalid 
	 */
	public static String parseKey(String key,Method objMethod,Object []objects,String an) throws ExceptionRediscacheKeyInvalid{
		//obtain method parameter name
		String[] paraNameArr = parameterNameDiscoverer.getParameterNames(objMethod);
		
		//Insert parameters as variables into el context
		StandardEvaluationContext context = new StandardEvaluationContext();
		
		// When names cannot be found, no variables are set, so an expression like "#user"
		// evaluates to null and fails below.
		if(null == paraNameArr) {
			//Method parameter names cannot be resolved, log the call instead
			String str = "";
			for(Object object:objects) {
				str += object+",";
			}
			LogUtil.info("{},{},{},{}",new Object[]{objMethod.getDeclaringClass().getName(),objMethod.getName(),an,str});
			Parameter[] parameters = objMethod.getParameters();
			for(Parameter parameter:parameters) {
				LogUtil.info("==={}", new Object[]{parameter.getName()});
			}
		} else {
			// Arguments are bound by position, so objects must be at least as long as the name
			// array.
			for (int i = 0; i < paraNameArr.length; i++) {
				context.setVariable(paraNameArr[i], objects[i]);
			}
		}

		//parsing
		Expression expression = parser.parseExpression(key);
		Object value = expression.getValue(context, Object.class);
		if(null == value) {
			// The key here is "#name", so split("#")[1] recovers the name and the message shows it
			// as "#{name}".
			throw new ExceptionRediscacheKeyInvalid(an+" key() #{"+key.split("#")[1]+"} not is null!");
		} else {
			return value.toString();
		}
	}
	
	/**
	 * Evaluates the condition expression and returns its value as a string
	 */
	public static String valiCondition(String condition,String an) throws ExceptionRediscacheInvalid{
		
		// The context holds no types or variables, so the condition cannot see method arguments and
		// must already have had them substituted by getConditionOrKey. A parse failure is thrown
		// here, outside the try.
		Expression expression = parser.parseExpression(condition);
		try {
			Object value = expression.getValue(SimpleEvaluationContext.forReadOnlyDataBinding().withInstanceMethods().build());
			if(null == value) {
				// This exception is caught below and reported as ExceptionRediscacheInvalid.
				throw new ExceptionRediscacheKeyInvalid(an+" condition() #{"+condition.split("#")[1]+"} error!");
			} else {
				return value.toString();
			}
		} catch(Exception e) {
			throw new ExceptionRediscacheInvalid(an+" condition() '"+condition+"' is error!");
		}
	}
	
}
