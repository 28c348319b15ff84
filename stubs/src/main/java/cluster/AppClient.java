package cluster;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import javax.ejb.EJB;
import javax.naming.InitialContext;

/**
 * Stand-in for the application client launcher of the application server. Arguments: the client's
 * main class and its own arguments. Sets each static field marked @EJB from a lookup of the field
 * type's name, then calls the client's main.
 */
public class AppClient {
    public static void main(String[] args) throws Exception {
        Class<?> client = Class.forName(args[0]);
        InitialContext context = new InitialContext();
        for (Field field : client.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.isAnnotationPresent(EJB.class)) {
                field.setAccessible(true);
                field.set(null, context.lookup(field.getType().getName()));
            }
        }
        client.getMethod("main", String[].class).invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
    }
}
