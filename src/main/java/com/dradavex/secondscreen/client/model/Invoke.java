/*
 * Remote method call message: a method name, an optional return method name and a list of argument
 * values, sent under class id 4. On the wire each argument is wrapped in a Parameter, so its type
 * travels with it as a tag from TaggedObject. On receipt, invoke or invokeCoerce looks up a
 * reflective method on an RpcTarget through RpcMethodCache by name and argument count, then calls
 * it. invokeCoerce first converts numeric arguments to the declared primitive parameter types.
 * Failures are logged and swallowed, never thrown to the caller.
 */
package com.dradavex.secondscreen.client.model;

import android.util.Log;

import com.dradavex.secondscreen.client.RpcTarget;
import com.dradavex.secondscreen.client.io.Externalisable;
import com.dradavex.secondscreen.client.io.Reader;
import com.dradavex.secondscreen.client.io.RpcMethodCache;
import com.dradavex.secondscreen.client.io.Writer;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class Invoke implements Externalisable
{
    private static final String TAG = "Invoke";
    private static final short CLASS_ID = 4;
    /**
     * Shared by all instances, so ids are unique within the process and start at 1.
     */
    private static final AtomicInteger idCounter = new AtomicInteger(1);
    /**
     * Stays 0 for instances built with the no-arg constructor until readExternal sets it.
     */
    private int id;
    private String methodName;
    private String returnMethodName;
    private Object[] paramsList;

    public Invoke()
    {
    }
    public Invoke(String method, Object[] objParams)
    {
        // getAndIncrement returns the old value, so the first call gets 1 and the next gets 2.
        id = idCounter.getAndIncrement();
        this.methodName = method;
        this.paramsList = objParams;
    }

    public String getMethodName()
    {
        return methodName;
    }
    public void setReturnMethodName(String returnMethodName)
    {
        this.returnMethodName = returnMethodName;
    }
    public void invoke(RpcTarget target, RpcMethodCache methodCache)
    {
        // A missing target, name or argument array is a silent no-op rather than an error.
        if (target == null || this.methodName == null || paramsList == null) {
            return;
        }

        // The lookup uses only the name and the argument count, so overloads with the same count
        // cannot be told apart here.
        RpcMethodCache.Entry entry = methodCache.getMethod(methodName, paramsList.length);
        if (entry == null) {
            Log.w(TAG, String.format("Could not find method '%s' with %d parameters on class %s",
                                    methodName, paramsList.length,
                                    target.getClass().getSimpleName()));
            return;
        }

        try {
            // Arguments are passed unconverted, so their runtime types must already fit the
            // parameters or reflection raises IllegalArgumentException, which is logged below.
            entry.method.invoke(target, paramsList);
        } catch (InvocationTargetException e) {
            Log.w(TAG, "Error invoking " + methodName, e);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Illegal argument invoking " + methodName, e);
        } catch (IllegalAccessException e) {
            Log.e(TAG, "Illegal access invoking " + methodName, e);
        }
    }

    /**
     * Same lookup and error handling as invoke, but each argument is first passed through
     * coerceArgument. The whole call is dropped if any argument cannot be converted.
     */
    public void invokeCoerce(RpcTarget target, RpcMethodCache methodCache)
    {
        if (target == null || this.methodName == null || paramsList == null) {
            return;
        }

        RpcMethodCache.Entry entry = methodCache.getMethod(methodName, paramsList.length);
        if (entry == null) {
            Log.w(TAG, String.format("Could not find method '%s' with %d parameters on class %s",
                                    methodName, paramsList.length,
                                    target.getClass().getSimpleName()));
            return;
        }

        Class<?>[] parameterTypes = entry.parameterTypes;

        // The method was found by argument count, so index i walks the arguments and
        // parameterTypes together.
        for (int i = 0; i < paramsList.length; ++i) {
            Object coercedParam = coerceArgument(paramsList[i], parameterTypes[i]);
            if (coercedParam == null) {
                Log.w(TAG,
                    String.format("Could not invoke method '%s': argument %d could not be coerced "+
                                  "from %s to %s",
                                  methodName, i+1, paramsList[i].getClass().getSimpleName(),
                                  parameterTypes[i].getSimpleName()));
                return;
            }
            // Converted values overwrite paramsList in place, so later calls on this instance see
            // the converted arguments.
            paramsList[i] = coercedParam;
        }

        try {
            entry.method.invoke(target, paramsList);
        } catch (InvocationTargetException e) {
            Log.w(TAG, "Error invoking " + methodName, e);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Illegal argument invoking " + methodName, e);
        } catch (IllegalAccessException e) {
            Log.e(TAG, "Illegal access invoking " + methodName, e);
        }
    }
    @Override
    public void readExternal(Reader in)
    {
        // Reads fields in the same order writeExternal writes them: id, method name, return method
        // name, count, then one Parameter per argument.
        id = in.readInt();
        methodName = in.readUTF();
        returnMethodName = in.readUTF();

        // An empty return name on the wire means none, so it becomes null here.
        if ("".equals(returnMethodName)) {
            returnMethodName = null;
        }

        int numParams = in.readInt();
        List<Object> params = new ArrayList<Object>();

        for (int p = 0; p < numParams; p++) {
            // Each argument arrives as a Parameter object and only its unwrapped value is kept.
            Parameter param = (Parameter) in.readObject();
            params.add(param.getValue());
        }
        paramsList = params.toArray();
    }
    @Override
    public void writeExternal(Writer out)
    {
        out.writeInt(id);
        out.writeUTF(methodName);
        out.writeUTF(returnMethodName);
        // A null or empty argument array is written as a count of 0, so readExternal reads it back
        // as an empty array, not null.
        if ((paramsList == null) || (paramsList.length <= 0)) {
            // No params.
            out.writeInt(0);
        }
        else {
            out.writeInt(paramsList.length);
            // One Parameter is reused for all arguments, with its value replaced before each
            // write.
            Parameter param = new Parameter();
            for (Object obj : paramsList) {
                param.setValue(obj);
                out.writeObject(param);
            }
        }
    }
    @Override
    public short getClassId()
    {
        return CLASS_ID;
    }

    @Override
    public String toString()
    {
        return "Invoke [id=" + id + ", methodName=" + methodName +
               ", returnMethodName=" + returnMethodName +
               ", paramsList=" + Arrays.toString(paramsList) + "]";
    }

    /**
     * Returns val unchanged when it already matches the declared type, a converted boxed value
     * when a Number can be narrowed or widened to a numeric primitive, and null otherwise. For
     * example, a Long 7 for an int parameter becomes Integer 7, and an Integer 300 for a byte
     * parameter becomes 44 through byteValue truncation.
     */
    private Object coerceArgument(Object val, Class<?> desiredType) {
        // getValueClass maps boxed values to their primitive class, so an Integer passes an int
        // parameter directly. isInstance covers reference parameters such as String or supertypes.
        if (getValueClass(val) == desiredType || desiredType.isInstance(val))
            return val;

        // boolean and char parameters fall through to null, since only the six numeric primitives
        // are handled.
        if (desiredType.isPrimitive() && (val instanceof Number)) {
            Number number = (Number)val;
            if (desiredType == int.class) {
                return number.intValue();
            }
            if (desiredType == float.class) {
                return number.floatValue();
            }
            if (desiredType == double.class) {
                return number.doubleValue();
            }
            if (desiredType == short.class) {
                return number.shortValue();
            }
            if (desiredType == byte.class) {
                return number.byteValue();
            }
            if (desiredType == long.class) {
                return number.longValue();
            }
        }
        return null;
    }
    /**
     * Only Integer, Short, Float, Double and Boolean are mapped to primitive classes. Long and
     * Byte keep their boxed class and so reach the Number conversion in coerceArgument.
     */
    private Class<?> getValueClass(Object val) {
        if (val instanceof Integer)
            return int.class;

        if (val instanceof Short)
            return short.class;

        if (val instanceof Float)
            return float.class;

        if (val instanceof Double)
            return double.class;

        if (val instanceof Boolean)
            return boolean.class;

        return val.getClass();
    }
}
