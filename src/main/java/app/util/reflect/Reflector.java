/*
 * Wraps an object so that a named field, including a non-public or inherited one, can be read
 * through reflection. findField first tries public fields via getField, then walks
 * getDeclaredField up the superclass chain. makeAccessible opens the match unless both the field
 * and its declaring class are public. field reads the value and wraps it again so lookups can be
 * chained, while get and getFieldValue unwrap it.
 */
package app.util.reflect;

import cn.jiguang.jmlinksdk.core.reflect.ReflectException;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Modifier;

public class Reflector {
    public final Object target;
    public final boolean targetIsClass;

    public Reflector(Object target) {
        this.target = target;
        this.targetIsClass = false;
    }

    public static Reflector wrap(Object target) {
        return new Reflector(target);
    }

    public <T> T getFieldValue(String name) throws ReflectException {
        return field(name).get();
    }

    public Reflector field(String name) throws ReflectException {
        try {
            Field field = findField(name);
            // field.get(target) reads from the wrapped instance; any failure, including the
            // ReflectException from findField, is wrapped in a new ReflectException.
            return wrap(field.get(target));
        } catch (Exception e) {
            throw new ReflectException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T get() {
        return (T) target;
    }

    public final Field findField(String name) throws ReflectException {
        Class<?> type = getType();
        try {
            return makeAccessible(type.getField(name));
        } catch (NoSuchFieldException e) {
            // 逐级向父类查找声明的字段
            do {
                try {
                    return makeAccessible(type.getDeclaredField(name));
                } catch (NoSuchFieldException ignore) {
                }
                type = type.getSuperclass();
            } while (type != null);
            throw new ReflectException(e);
        }
    }

    public static <T extends AccessibleObject> T makeAccessible(T accessible) {
        if (accessible == null) {
            return null;
        }
        if (accessible instanceof Member) {
            Member member = (Member) accessible;
            if (Modifier.isPublic(member.getModifiers()) &&
                    Modifier.isPublic(member.getDeclaringClass().getModifiers())) {
                return accessible;
            }
        }

        if (!accessible.isAccessible()) {
            accessible.setAccessible(true);
        }

        return accessible;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Reflector) {
            return target.equals(((Reflector) o).get());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return target.hashCode();
    }

    @Override
    public String toString() {
        return target.toString();
    }

    public Class<?> getType() {
        if (targetIsClass) {
            return (Class<?>) target;
        } else {
            return target.getClass();
        }
    }

}
