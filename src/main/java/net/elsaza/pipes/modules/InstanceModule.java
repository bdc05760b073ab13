/*
 * Exposes the non-static methods declared directly on an object's runtime class as functions bound
 * to that object, built through MethodFunction. Because getDeclaredMethods is used, private
 * methods are included and inherited ones are not. When the object implements CustomizeFunction,
 * each built function is wrapped in a CustomizeFunctionWrapper holding the object. The list is
 * built once in the constructor and returned as is by functions().
 */
package net.elsaza.pipes.modules;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.elsaza.pipes.CustomizeFunction;
import net.elsaza.pipes.Function;
import net.elsaza.pipes.Module;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.modules.method.CustomizeFunctionWrapper;
import net.elsaza.pipes.modules.method.MethodFunction;
import net.elsaza.pipes.types.Type;

public class InstanceModule implements Module {
    private static final long serialVersionUID = 1L;
    private final List<Function> list;
    private final String repr;

    public InstanceModule(Object obj) throws PipeException {
        this(obj, null, null);
    }

    public InstanceModule(Object obj, ClassLoader classLoader) throws PipeException {
        this(obj, classLoader, null);
    }

    public InstanceModule(Object obj, ClassLoader classLoader, Map<String, Type<?>> mixin) throws PipeException {
        this.repr = "instance methods of " + obj.getClass().getName();
        this.list = create(obj, classLoader, mixin);
    }

    public static List<Function> create(Object obj, ClassLoader classLoader, Map<String, Type<?>> mixin) throws PipeException {
        List<Function> list = new ArrayList<>();
        // One method may yield several functions, hence addAll.
        for (Method method : obj.getClass().getDeclaredMethods())
            if (!Modifier.isStatic(method.getModifiers()))
                list.addAll(MethodFunction.create(method, obj, classLoader, mixin));
        if (obj instanceof CustomizeFunction) {
            CustomizeFunction customize = (CustomizeFunction) obj;
            // Wrapping replaces entries in place and keeps the order of the built list.
            for (int i = 0; i < list.size(); i++)
                list.set(i, new CustomizeFunctionWrapper(list.get(i), customize));
        }
        return list;
    }

    @Override
    public Iterable<Function> functions() {
        return list;
    }

    @Override
    public String toString() {
        return repr;
    }
}
