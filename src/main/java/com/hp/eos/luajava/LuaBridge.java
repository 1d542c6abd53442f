/*
 * Converts values both ways between LuaJ values and Java objects, and lets scripts call Java
 * objects through one metatable per VM. Outgoing values go through toLua, which maps maps,
 * collections and arrays to fresh Lua tables. Incoming values go through toJava, either to a
 * natural Java type or to a parameter's type. A script's obj.name lookup reaches index, which
 * returns a callable for methods; a call then runs invoke, which scores every candidate overload
 * with fit, converts the arguments and calls the best one. Method lists per class are built once
 * by reflection and kept in a shared concurrent cache.
 */
package com.hp.eos.luajava;

import com.hp.eos.android.data.EOSList;
import com.hp.eos.android.data.EOSMap;
import com.hp.eos.android.data.LuaData;
import com.hp.eos.android.delegate.DelegateFactory;

import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaUserdata;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.ThreeArgFunction;
import org.luaj.vm2.lib.TwoArgFunction;
import org.luaj.vm2.lib.VarArgFunction;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * How values cross between Lua and Java, and how scripts call Java objects.
 * <p>
 * A script sees a Java object's public methods by name; a method named {@code _LUA_x} is what it
 * sees as {@code x}, ahead of a plain {@code x}, and {@code _COROUTINE_x} likewise for calls that
 * block (the VM is free for other threads while they wait). {@code obj.p} reads
 * {@code _LUA_getP()} and {@code obj.p = v} calls {@code _LUA_setP(v)}, or else reads and writes
 * a public field {@code p}; the entries of {@link LuaTableCompatible#toLuaTable()} read as fields.
 */
final class LuaBridge {

    private static final String LUA = "_LUA_";
    private static final String COROUTINE = "_COROUTINE_";

    /** Methods by the name that scripts use, in order of preference. */
    private static final Map<Class<?>, Map<String, List<Method>>> METHODS = new ConcurrentHashMap<>();

    private LuaBridge() {
    }

    // ---------------------------------------------------------------- Java to Lua

    static LuaValue toLua(LuaState L, Object o) {
        // Each top-level conversion gets its own identity map, so a shared or cyclic Java
        // structure becomes one Lua table referenced wherever the structure recurs, and recursion
        // ends.
        return toLua(L, o, new IdentityHashMap<Object, LuaValue>());
    }

    /**
     * Scalars are handled before the seen lookup since they can't form cycles; only tables, maps,
     * collections and arrays are remembered.
     */
    private static LuaValue toLua(LuaState L, Object o, IdentityHashMap<Object, LuaValue> seen) {
        if (o == null) {
            return LuaValue.NIL;
        } else if (o instanceof LuaValue) {
            return (LuaValue) o;
        } else if (o instanceof Boolean) {
            return LuaValue.valueOf((Boolean) o);
        } else if (o instanceof Integer || o instanceof Short || o instanceof Byte) {
            return LuaValue.valueOf(((Number) o).intValue());
        } else if (o instanceof Number) {
            double d = ((Number) o).doubleValue();
            // Integral doubles become Lua integers: 3.0 gives 3 and 2.5 stays 2.5. A long of
            // 5000000000 casts to Integer.MAX_VALUE, fails the test and goes over as a double.
            return d == (int) d ? LuaValue.valueOf((int) d) : LuaValue.valueOf(d);
        } else if (o instanceof String || o instanceof Character) {
            return LuaValue.valueOf(o.toString());
        } else if (o instanceof byte[]) {
            return LuaValue.valueOf((byte[]) o);
        } else if (o instanceof LuaData) {
            byte[] data = ((LuaData) o).getData();
            return data == null ? LuaValue.NIL : LuaValue.valueOf(data);
        } else if (o instanceof LuaFunction) {
            return ((LuaFunction) o).function;
        } else if (o instanceof PackedArray) {
            return toTable(L, ((PackedArray) o).values, seen);
        }
        // A LuaTable is keyed by its inner map, so the wrapper and the bare map turn into the same
        // Lua table.
        LuaValue done = seen.get(o instanceof LuaTable ? ((LuaTable) o).map : o);
        if (done != null) {
            return done;
        }
        if (o instanceof LuaTable) {
            return toTable(L, ((LuaTable) o).map, seen);
        } else if (o instanceof Map) {
            return toTable(L, (Map<?, ?>) o, seen);
        } else if (o instanceof Collection) {
            org.luaj.vm2.LuaTable t = new org.luaj.vm2.LuaTable();
            // The table is registered before its elements convert, so an element pointing back at
            // the collection resolves to this table instead of recursing.
            seen.put(o, t);
            Object[] values = ((Collection<?>) o).toArray();
            for (int i = 0; i < values.length; i++) {
                t.set(i + 1, toLua(L, values[i], seen));
            }
            return t;
        } else if (o instanceof Object[]) {
            return toTable(L, (Object[]) o, seen);
        }
        // Any other object becomes userdata with the VM's shared metatable, so scripts reach its
        // members through index and the setter function below.
        return new LuaUserdata(o, L.vm.metatable);
    }

    private static LuaValue toTable(LuaState L, Map<?, ?> map, IdentityHashMap<Object, LuaValue> seen) {
        org.luaj.vm2.LuaTable t = new org.luaj.vm2.LuaTable();
        // Registered before the entries, for the same cycle reason as collections.
        seen.put(map, t);
        for (Map.Entry<?, ?> e : map.entrySet()) {
            // Entries with a null key are dropped, since a Lua table can't hold a nil key.
            if (e.getKey() != null) {
                t.set(toLua(L, e.getKey(), seen), toLua(L, e.getValue(), seen));
            }
        }
        return t;
    }

    private static LuaValue toTable(LuaState L, Object[] values, IdentityHashMap<Object, LuaValue> seen) {
        org.luaj.vm2.LuaTable t = new org.luaj.vm2.LuaTable();
        seen.put(values, t);
        for (int i = 0; i < values.length; i++) {
            t.set(i + 1, toLua(L, values[i], seen));
        }
        return t;
    }

    static Varargs toLuaArgs(LuaState L, Object[] args) {
        // Null and empty argument arrays both give no values at all, not a single nil.
        if (args == null || args.length == 0) {
            return LuaValue.NONE;
        }
        LuaValue[] values = new LuaValue[args.length];
        for (int i = 0; i < args.length; i++) {
            values[i] = toLua(L, args[i]);
        }
        return LuaValue.varargsOf(values);
    }

    /** A method's result: a {@link PackedArray} gives several values. */
    private static Varargs toLuaResult(LuaState L, Object result, boolean isVoid) {
        if (isVoid) {
            // A void method yields no results, while a non-void method returning null yields one
            // nil.
            return LuaValue.NONE;
        }
        if (result instanceof PackedArray) {
            return toLuaArgs(L, ((PackedArray) result).values);
        }
        return toLua(L, result);
    }

    // ---------------------------------------------------------------- Lua to Java

    /** The natural Java value: numbers as Double, arrays as EOSList, other tables as EOSMap. */
    static Object toJava(LuaState L, LuaValue v) {
        return toJava(L, v, new IdentityHashMap<LuaValue, Object>());
    }

    static Object[] toJavaArray(LuaState L, Varargs values) {
        Object[] out = new Object[values.narg()];
        for (int i = 0; i < out.length; i++) {
            out[i] = toJava(L, values.arg(i + 1));
        }
        return out;
    }

    private static Object toJava(LuaState L, LuaValue v, IdentityHashMap<LuaValue, Object> seen) {
        switch (v.type()) {
            case LuaValue.TNIL:
            case LuaValue.TNONE:
                // Both nil and an absent argument become null.
                return null;
            case LuaValue.TBOOLEAN:
                return v.toboolean();
            case LuaValue.TNUMBER:
                // Every number arrives as a Double, even an integral one, so callers expecting
                // Integer must convert.
                return v.todouble();
            case LuaValue.TSTRING:
                return v.tojstring();
            case LuaValue.TFUNCTION:
                return new LuaFunction(L, v);
            case LuaValue.TUSERDATA:
                // Userdata gives back the Java object it wraps, with no copy.
                return v.touserdata();
            case LuaValue.TTABLE:
                Object done = seen.get(v);
                if (done != null) {
                    return done;
                }
                // The seen map makes a table that appears twice, or contains itself, map to the
                // same Java list or map.
                return isArray(v) ? toList(L, v, seen) : toMap(L, v, seen);
            default:
                return v;
        }
    }

    /**
     * A table counts as an array only when its length is positive and its key count equals that
     * length: {10, 20} is a list, {10, 20, x = 1} has length 2 but 3 keys and becomes a map, and
     * an empty table becomes an empty map.
     */
    private static boolean isArray(LuaValue table) {
        int n = table.length();
        if (n == 0) {
            return false;
        }
        int keys = 0;
        for (LuaValue k = LuaValue.NIL; ; ) {
            Varargs next = table.next(k);
            if ((k = next.arg1()).isnil()) {
                break;
            }
            keys++;
        }
        return keys == n;
    }

    private static EOSList toList(LuaState L, LuaValue table, IdentityHashMap<LuaValue, Object> seen) {
        EOSList list = new EOSList();
        // Registered before the elements convert, so a self-reference resolves to this same list.
        seen.put(table, list);
        for (int i = 1, n = table.length(); i <= n; i++) {
            list.add(toJava(L, table.get(i), seen));
        }
        return list;
    }

    private static EOSMap toMap(LuaState L, LuaValue table, IdentityHashMap<LuaValue, Object> seen) {
        EOSMap map = new EOSMap();
        seen.put(table, map);
        for (LuaValue k = LuaValue.NIL; ; ) {
            Varargs next = table.next(k);
            if ((k = next.arg1()).isnil()) {
                break;
            }
            // Integral number keys are written as integers, so key 2 or 2.0 becomes "2" instead of
            // "2.0"; other keys use their string form.
            map.put(k.isnumber() && k.todouble() == k.toint() ? String.valueOf(k.toint()) : k.tojstring(),
                    toJava(L, next.arg(2), seen));
        }
        return map;
    }

    /** How well a Lua value fits a parameter type: higher is better, negative means it doesn't. */
    private static int fit(LuaValue v, Class<?> t) {
        // Scores are 4 for userdata of exactly the parameter class, 3 for a natural match, 2 or 1
        // for looser matches such as Object, 0 for a conversion between number and string, and -1
        // for no match.
        Class<?> w = wrap(t);
        switch (v.type()) {
            case LuaValue.TNIL:
            case LuaValue.TNONE:
                // Nil fits any reference type but no primitive, since null can't be unboxed.
                return t.isPrimitive() ? -1 : 1;
            case LuaValue.TBOOLEAN:
                return w == Boolean.class ? 3 : t == Object.class ? 1 : -1;
            case LuaValue.TNUMBER:
                if (w == Double.class || w == Float.class) {
                    return 3;
                } else if (w == Integer.class || w == Long.class || w == Short.class || w == Byte.class) {
                    // An integral parameter scores 3 only for a whole number: 2 scores 3 for both
                    // int and double, but 2.5 scores 1 for int and 3 for double, so the double
                    // overload wins.
                    return v.todouble() == v.tolong() ? 3 : 1;
                } else if (t == Object.class || t == Number.class) {
                    return 2;
                }
                return t == String.class ? 0 : -1;
            case LuaValue.TSTRING:
                if (t == String.class || t == CharSequence.class) {
                    return 3;
                } else if (t == byte[].class) {
                    return 2;
                } else if (t == Object.class) {
                    return 1;
                } else if (w == Character.class) {
                    // A char parameter takes only a one-character string, which the converter
                    // reads with charAt(0).
                    return v.length() == 1 ? 1 : -1;
                }
                // A numeric string such as "42" may still fill a number parameter, with the lowest
                // positive score.
                return Number.class.isAssignableFrom(w) && v.isnumber() ? 0 : -1;
            case LuaValue.TFUNCTION:
                return t == LuaFunction.class ? 3 : t == Object.class ? 1 : -1;
            case LuaValue.TTABLE:
                if (t.isAssignableFrom(EOSMap.class) || t.isAssignableFrom(EOSList.class)) {
                    // Object accepts a table with score 1, while List, Map or the EOS types score
                    // 3, so a specific collection overload beats an Object one.
                    return t == Object.class ? 1 : 3;
                }
                return t.isArray() ? 2 : -1;
            case LuaValue.TUSERDATA:
                Object o = v.touserdata();
                if (o != null && t.isInstance(o)) {
                    // The exact class scores above a supertype, so the most specific overload
                    // taking the object wins.
                    return t == Object.class ? 1 : o.getClass() == t ? 4 : 3;
                }
                return !t.isPrimitive() && o == null ? 1 : -1;
            default:
                return t == Object.class ? 1 : -1;
        }
    }

    /**
     * Converts toward a declared parameter or field type, and falls back to the natural conversion
     * for anything the branches don't handle.
     */
    private static Object toJava(LuaState L, LuaValue v, Class<?> t) {
        Class<?> w = wrap(t);
        if (v.isnil()) {
            return null;
        } else if (v.type() == LuaValue.TNUMBER || (v.isstring() && Number.class.isAssignableFrom(w))) {
            if (w == Integer.class) {
                return v.toint();
            } else if (w == Long.class) {
                return v.tolong();
            } else if (w == Float.class) {
                return v.tofloat();
            } else if (w == Short.class) {
                return v.toshort();
            } else if (w == Byte.class) {
                return v.tobyte();
            } else if (t == String.class) {
                return v.tojstring();
            }
            // Double, Number, Object and any other target receive a Double.
            return v.todouble();
        } else if (v.isstring() && !(v.type() == LuaValue.TNUMBER)) {
            if (t == byte[].class) {
                // Copies the raw bytes of the Lua string, with no character decoding.
                LuaString s = v.checkstring();
                byte[] bytes = new byte[s.rawlen()];
                s.copyInto(0, bytes, 0, bytes.length);
                return bytes;
            } else if (w == Character.class) {
                return v.tojstring().charAt(0);
            }
        } else if (v.istable() && t.isArray()) {
            // Builds a typed Java array whose length is the table's length, converting each
            // element to the component type, so nested arrays convert too.
            int n = v.length();
            Object array = Array.newInstance(t.getComponentType(), n);
            for (int i = 0; i < n; i++) {
                Array.set(array, i, toJava(L, v.get(i + 1), t.getComponentType()));
            }
            return array;
        } else if (v.istable() && t.isAssignableFrom(EOSList.class) && !t.isAssignableFrom(EOSMap.class)) {
            // The type tests pick a list for List-like targets and a map for Map-like ones; a
            // target that accepts both, such as Object, falls to the natural conversion.
            return toList(L, v, new IdentityHashMap<LuaValue, Object>());
        } else if (v.istable() && t.isAssignableFrom(EOSMap.class) && !t.isAssignableFrom(EOSList.class)) {
            return toMap(L, v, new IdentityHashMap<LuaValue, Object>());
        }
        return toJava(L, v);
    }

    private static Class<?> wrap(Class<?> t) {
        if (!t.isPrimitive()) {
            return t;
        } else if (t == int.class) {
            return Integer.class;
        } else if (t == long.class) {
            return Long.class;
        } else if (t == double.class) {
            return Double.class;
        } else if (t == float.class) {
            return Float.class;
        } else if (t == boolean.class) {
            return Boolean.class;
        } else if (t == short.class) {
            return Short.class;
        } else if (t == byte.class) {
            return Byte.class;
        } else if (t == char.class) {
            return Character.class;
        }
        // Only void is left among primitives, so it maps to Void.
        return Void.class;
    }

    // ---------------------------------------------------------------- calls from scripts

    /** The metatable of the Java objects of one VM. */
    static LuaValue metatable(final LuaState.VM vm) {
        // The functions read vm.current at each call, so they act in whichever state is running at
        // that moment, not the one that built the metatable.
        org.luaj.vm2.LuaTable mt = new org.luaj.vm2.LuaTable();
        mt.set(LuaValue.INDEX, new TwoArgFunction() {
            @Override
            public LuaValue call(LuaValue self, LuaValue key) {
                return index(vm.current, self.touserdata(), key.tojstring());
            }
        });
        mt.set(LuaValue.NEWINDEX, new ThreeArgFunction() {
            @Override
            public LuaValue call(LuaValue self, LuaValue key, LuaValue value) {
                Object target = self.touserdata();
                String name = key.tojstring();
                // Setters are looked up by their raw _LUA_set name, which methods() lists
                // alongside the script name.
                List<Method> setters = methods(target.getClass()).get(LUA + "set" + capitalize(name));
                if (setters != null) {
                    LuaBridge.invoke(vm.current, target, setters, LuaValue.varargsOf(new LuaValue[]{value}));
                    return LuaValue.NONE;
                }
                Field field = field(target.getClass(), name);
                // A field is writable only when it's public, non-static, non-final and the value
                // fits its type; otherwise the assignment fails with a Lua error.
                if (field == null || Modifier.isFinal(field.getModifiers()) || fit(value, field.getType()) < 0) {
                    throw new LuaError("no property '" + name + "' to set on " + target.getClass().getName());
                }
                try {
                    field.set(target, toJava(vm.current, value, field.getType()));
                } catch (IllegalAccessException e) {
                    throw new LuaError(name + ": " + e);
                }
                return LuaValue.NONE;
            }
        });
        mt.set(LuaValue.TOSTRING, new OneArgFunction() {
            @Override
            public LuaValue call(LuaValue self) {
                return LuaValue.valueOf(String.valueOf(self.touserdata()));
            }
        });
        mt.set(LuaValue.EQ, new TwoArgFunction() {
            @Override
            public LuaValue call(LuaValue a, LuaValue b) {
                // Two userdata compare equal by Java equals, so distinct wrappers of equal objects
                // are equal in scripts.
                return LuaValue.valueOf(a.touserdata() != null && a.touserdata().equals(b.touserdata()));
            }
        });
        return mt;
    }

    /**
     * Order of lookup: entries of toLuaTable, then methods by script name, then a _LUA_get getter,
     * then a public field, else nil. A plain getX is never read as a property.
     */
    private static LuaValue index(LuaState L, final Object target, String name) {
        if (target instanceof LuaTableCompatible) {
            LuaTable fields = ((LuaTableCompatible) target).toLuaTable();
            if (fields != null && fields.map.containsKey(name)) {
                return toLua(L, fields.map.get(name));
            }
        }
        Map<String, List<Method>> methods = methods(target.getClass());
        final List<Method> candidates = methods.get(name);
        if (candidates != null) {
            final LuaState.VM vm = L.vm;
            // A method name yields a function, not a call; the overload is chosen only when the
            // script calls it, from the actual arguments.
            return new VarArgFunction() {
                @Override
                public Varargs invoke(Varargs args) {
                    // obj:m(...) passes the object first; obj.m(...) doesn't
                    Varargs rest = args.narg() > 0 && args.arg1().isuserdata() && args.arg1().touserdata() == target
                            ? args.subargs(2) : args;
                    return LuaBridge.invoke(vm.current, target, candidates, rest);
                }
            };
        }
        List<Method> getters = methods.get(LUA + "get" + capitalize(name));
        if (getters != null) {
            // A property getter runs right away with no arguments, and only its first result is
            // kept.
            return invoke(L, target, getters, LuaValue.NONE).arg1();
        }
        Field field = field(target.getClass(), name);
        if (field != null) {
            try {
                return toLua(L, field.get(target));
            } catch (IllegalAccessException e) {
                throw new LuaError(name + ": " + e);
            }
        }
        return LuaValue.NIL;
    }

    /** A public field that scripts read as {@code obj.name} and write as {@code obj.name = v}. */
    private static Field field(Class<?> type, String name) {
        try {
            Field field = type.getField(name);
            // Static fields are excluded, so only instance state is visible as a property.
            return Modifier.isStatic(field.getModifiers()) ? null : field;
        } catch (NoSuchFieldException e) {
            return null;
        }
    }

    private static String capitalize(String name) {
        // name becomes Name, and an empty name stays empty.
        return name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    /** Picks the overload that fits the arguments best, in the order of preference, and calls it. */
    private static Varargs invoke(LuaState L, Object target, List<Method> candidates, Varargs args) {
        Method best = null;
        int bestFit = -1;
        for (Method m : candidates) {
            // Candidates are sorted by prefix, so once a method fits, lower-preference kinds
            // aren't tried: with _LUA_x(String) and x(int), a call x(5) gives _LUA_x a fit of 0 +
            // 1 = 1, and x(int) is never scored even though it fits better.
            if (best != null && prefix(m) != prefix(best)) {
                break;
            }
            int fit = fit(m, args);
            // Strictly greater, so on a tie the earlier candidate in the list stays chosen.
            if (fit > bestFit) {
                best = m;
                bestFit = fit;
            }
        }
        if (best == null) {
            throw new LuaError("no method of " + target.getClass().getName() + " named '" + scriptName(candidates.get(0))
                    + "' takes these " + args.narg() + " arguments");
        }
        Object[] javaArgs = arguments(L, best, args);
        // The target learns which state is calling before the call, so it can call back into that
        // script.
        if (target instanceof LuaTableCompatibleState) {
            ((LuaTableCompatibleState) target).setCurrentState(L);
        }
        // a call that blocks, or waits for the main thread, leaves the VM to other threads meanwhile
        boolean blocks = best.getName().startsWith(COROUTINE) || DelegateFactory.waitsForUIThread(target.getClass(), best);
        // holds is 0 when the call doesn't block, and relock gets the same count in the finally
        // block, so the lock is restored even when the call throws.
        int holds = blocks ? L.unlockAll() : 0;
        try {
            Object result = DelegateFactory.invoke(target, best, javaArgs);
            return toLuaResult(L, result, best.getReturnType() == void.class);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof LuaError) {
                // A LuaError raised inside the Java method passes to the script unchanged, keeping
                // its message; other exceptions are wrapped with the script name of the method.
                throw (LuaError) cause;
            }
            throw new LuaError(scriptName(best) + ": " + cause);
        } catch (IllegalAccessException e) {
            throw new LuaError(scriptName(best) + ": " + e);
        } finally {
            L.relock(holds);
        }
    }

    private static int prefix(Method m) {
        // Lower is preferred: 0 for _LUA_, 1 for a plain name and 2 for _COROUTINE_.
        return m.getName().startsWith(LUA) ? 0 : m.getName().startsWith(COROUTINE) ? 2 : 1;
    }

    private static String scriptName(Method m) {
        String n = m.getName();
        return n.startsWith(LUA) ? n.substring(LUA.length()) : n.startsWith(COROUTINE) ? n.substring(COROUTINE.length()) : n;
    }

    /**
     * The returned value is the total of the argument scores plus one, so a call with no arguments
     * to a method with no parameters still scores above -1.
     */
    private static int fit(Method m, Varargs args) {
        Class<?>[] params = m.getParameterTypes();
        int n = args.narg();
        int fixed = m.isVarArgs() ? params.length - 1 : params.length;
        // A varargs method needs at least its fixed parameters, and any other method needs an
        // exact count: m(String, Object...) accepts one or more arguments, and each extra is
        // scored against Object.
        if (m.isVarArgs() ? n < fixed : n != fixed) {
            return -1;
        }
        int sum = 0;
        for (int i = 0; i < n; i++) {
            int f = fit(args.arg(i + 1), i < fixed ? params[i] : params[fixed].getComponentType());
            if (f < 0) {
                return -1;
            }
            sum += f;
        }
        return sum + 1;
    }

    private static Object[] arguments(LuaState L, Method m, Varargs args) {
        Class<?>[] params = m.getParameterTypes();
        int fixed = m.isVarArgs() ? params.length - 1 : params.length;
        Object[] out = new Object[params.length];
        for (int i = 0; i < fixed; i++) {
            out[i] = toJava(L, args.arg(i + 1), params[i]);
        }
        if (m.isVarArgs()) {
            Class<?> component = params[fixed].getComponentType();
            // The varargs array holds exactly the extra arguments, and is empty, not null, when
            // there are none.
            Object rest = Array.newInstance(component, args.narg() - fixed);
            for (int i = fixed; i < args.narg(); i++) {
                Array.set(rest, i - fixed, toJava(L, args.arg(i + 1), component));
            }
            out[fixed] = rest;
        }
        return out;
    }

    /** The methods a script can call, keyed by the name it uses, best first. */
    private static Map<String, List<Method>> methods(Class<?> type) {
        // Built once per class, then served from the shared cache.
        Map<String, List<Method>> found = METHODS.get(type);
        if (found != null) {
            return found;
        }
        found = new ConcurrentHashMap<String, List<Method>>();
        List<Method> all = new ArrayList<Method>();
        for (Method m : type.getMethods()) {
            all.add(m);
        }
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // Non-public methods are included only when they carry one of the two script
                // prefixes, found on each class up the superclass chain.
                if (!Modifier.isPublic(m.getModifiers()) && (m.getName().startsWith(LUA) || m.getName().startsWith(COROUTINE))) {
                    all.add(m);
                }
            }
        }
        for (Method m : all) {
            if (m.isBridge() || m.isSynthetic()) {
                continue;
            }
            try {
                // setAccessible is needed for the non-public prefixed methods; failure is ignored
                // since public methods of public classes need no access change.
                m.setAccessible(true);
            } catch (RuntimeException notOpen) {
                // a public method of a public JDK class is callable as it is
            }
            String name = scriptName(m);
            List<Method> list = found.get(name);
            if (list == null) {
                list = new ArrayList<Method>();
                found.put(name, list);
            }
            if (!containsOverride(list, m)) {
                list.add(m);
            }
            // A prefixed method is also listed under its raw name, which is how the property
            // setter and getter lookups find _LUA_set and _LUA_get methods.
            if (!m.getName().equals(name)) {
                List<Method> raw = found.get(m.getName());
                if (raw == null) {
                    raw = new ArrayList<Method>();
                    found.put(m.getName(), raw);
                }
                if (!containsOverride(raw, m)) {
                    raw.add(m);
                }
            }
        }
        for (List<Method> list : found.values()) {
            // List.sort is stable, so within one prefix the methods keep the order they were found
            // in.
            list.sort((a, b) -> prefix(a) - prefix(b));
        }
        METHODS.put(type, found);
        return found;
    }

    /**
     * Matching name and parameter types counts as the same method, so the first one found is kept
     * and later copies from superclasses or getMethods are skipped.
     */
    private static boolean containsOverride(List<Method> list, Method m) {
        for (Method other : list) {
            if (other.getName().equals(m.getName()) && java.util.Arrays.equals(other.getParameterTypes(), m.getParameterTypes())) {
                return true;
            }
        }
        return false;
    }
}
