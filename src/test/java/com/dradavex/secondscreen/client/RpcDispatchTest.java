/*
 * Checks RpcMethodCache and Invoke together. The cache is built from a target class's @RpcMethod
 * methods, and an Invoke finds one by method name and argument count. invoke passes the arguments
 * as they are, while invokeCoerce first converts numbers to the parameter types. Calls that match
 * nothing are skipped without an exception, as the list of recorded calls shows.
 */
package com.dradavex.secondscreen.client;

import com.dradavex.secondscreen.client.io.RpcMethodCache;
import com.dradavex.secondscreen.client.model.Invoke;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * Invokes reach the annotated methods of a target, here a private class as the library's own
 * handlers are, by name and parameter count.
 */
@RunWith(RobolectricTestRunner.class)
public class RpcDispatchTest {

	/**
	 * The two move overloads differ in parameter count, which is how they are told apart; notAnRpc
	 * has no annotation.
	 */
	private static class Target implements RpcTarget {
		final List<String> calls = new ArrayList<String>();

		@RpcMethod
		public void move(float x, double y) {
			calls.add("move " + x + " " + y);
		}

		@RpcMethod
		public void move(int steps) {
			calls.add("steps " + steps);
		}

		@RpcMethod
		public void tag(Object value, Integer count) {
			calls.add("tag " + value + " " + count);
		}

		public void notAnRpc() {
			calls.add("notAnRpc");
		}
	}

	private final Target target = new Target();

	/**
	 * Built from the class, not the instance, and used for every call on target.
	 */
	private final RpcMethodCache cache = new RpcMethodCache(Target.class);

	@Test
	public void invokeFindsTheMethodByNameAndCount() {
		new Invoke("move", new Object[] { 3 }).invoke(target, cache);
		new Invoke("move", new Object[] { 1.5f, 2.5d }).invoke(target, cache);
		new Invoke("notAnRpc", new Object[0]).invoke(target, cache);
		// Three arguments match no move, and notAnRpc lacks the annotation, so neither call is
		// recorded.
		new Invoke("move", new Object[] { 1, 2, 3 }).invoke(target, cache);

		assertEquals(List.of("steps 3", "move 1.5 2.5"), target.calls);
	}

	@Test
	public void invokeCoerceTurnsNumbersIntoTheParameterTypes() {
		// 2.5d becomes the float 2.5 and 7 the double 7.0.
		new Invoke("move", new Object[] { 2.5d, 7 }).invokeCoerce(target, cache);
		// 2.9d narrows to the int 2, losing the fraction.
		new Invoke("move", new Object[] { 2.9d }).invokeCoerce(target, cache);
		// plain invoke leaves them as they are, and a double does not narrow to a float
		new Invoke("move", new Object[] { 2.5d, 7 }).invoke(target, cache);
		// a string is not coerced
		new Invoke("move", new Object[] { "2" }).invokeCoerce(target, cache);
		// boxed and Object parameters take the value as it is
		new Invoke("tag", new Object[] { "x", 3 }).invokeCoerce(target, cache);

		// Only the two coerced move calls and the tag call are recorded; the plain invoke and the
		// string call do nothing.
		assertEquals(List.of("move 2.5 7.0", "steps 2", "tag x 3"), target.calls);
	}

	@Test(expected = IllegalArgumentException.class)
	public void aTargetWithoutRpcMethodsIsRefused() {
		// The bare interface has no annotated methods, so the cache refuses it.
		new RpcMethodCache(RpcTarget.class);
	}
}
