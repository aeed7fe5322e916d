package kd.bos.host;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.service.DispatchServiceImpl;
import kd.bos.service.ServiceFactory;

/**
 * Host example: plays the platform server. Boots the stand-in platform, then runs the commands
 * given as arguments, or one per line from the file named by "-f FILE", printing each result as JSON:
 * <pre>
 * call &lt;ServiceName&gt; &lt;method&gt; &lt;json args...&gt;
 * webapi &lt;pluginClass&gt; &lt;json map&gt;
 * task &lt;taskClass&gt; &lt;json map&gt;
 * start &lt;serviceClass&gt;
 * sleep &lt;milliseconds&gt;
 * </pre>
 * A token "${name}" is replaced by the value of "name" in the latest earlier result that has it.
 */
public class HostExample {
    private static final DispatchServiceImpl DISPATCH = new DispatchServiceImpl();

    public static void main(String[] args) throws Exception {
        Platform.boot();
        List<List<String>> commands = new ArrayList<>();
        if (args.length == 2 && "-f".equals(args[0])) {
            for (String line : Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8)) {
                if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
                    commands.add(tokenize(line));
                }
            }
        } else if (args.length > 0) {
            List<String> joined = new ArrayList<>();
            for (String a : args) {
                joined.addAll(tokenize(a));
            }
            commands.add(joined);
        }
        List<String> outputs = new ArrayList<>();
        for (List<String> command : commands) {
            String out = JSON.toJSONString(run(substitute(command, outputs)));
            outputs.add(0, out);
            System.out.println(out);
        }
    }

    /**
     * A token "${name}" takes the value of the key "name" in the latest earlier result that has one
     * (e.g. the task id a first call answered).
     */
    static List<String> substitute(List<String> command, List<String> outputs) {
        List<String> ret = new ArrayList<>(command.size());
        java.util.regex.Pattern var = java.util.regex.Pattern.compile("\\$\\{(\\w+)}");
        for (String token : command) {
            java.util.regex.Matcher m = var.matcher(token);
            StringBuffer sb = new StringBuffer();
            while (m.find()) {
                Object value = null;
                for (int i = 0; i < outputs.size() && value == null; i++) {
                    value = find(JSON.parse(outputs.get(i)), m.group(1));
                }
                m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(value == null ? m.group() : String.valueOf(value)));
            }
            m.appendTail(sb);
            ret.add(sb.toString());
        }
        return ret;
    }

    private static Object find(Object json, String key) {
        if (json instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) json;
            if (map.get(key) != null) {
                return map.get(key);
            }
            json = map.values();
        }
        if (json instanceof java.util.Collection) {
            for (Object item : (java.util.Collection<?>) json) {
                Object v = find(item, key);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    /** Runs one command, answering its result, or the error it ended with. */
    public static Object run(List<String> command) {
        try {
            return execute(command);
        } catch (Throwable e) {
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            Map<String, Object> error = new LinkedHashMap<>();
            error.put("error", cause.getClass().getName());
            error.put("message", cause.getMessage());
            return error;
        }
    }

    private static Object execute(List<String> c) throws Exception {
        String kind = c.get(0);
        switch (kind) {
            case "call":
                return call(c.get(1), c.get(2), c.subList(3, c.size()));
            case "webapi":
                return invoke(c.get(1), "doCustomService", JSON.parseObject(c.size() > 2 ? c.get(2) : "{}", Map.class));
            case "task":
                return invoke(c.get(1), "execute", RequestContext.get(), JSON.parseObject(c.size() > 2 ? c.get(2) : "{}", Map.class));
            case "start":
                RequestContext own = RequestContext.get();
                try {
                    invoke(c.get(1), "start");
                } finally {
                    RequestContext.set(own);
                }
                return "started";
            case "sleep":
                Thread.sleep(Long.parseLong(c.get(1)));
                return "slept " + c.get(1);
            default:
                throw new IllegalArgumentException("unknown command " + kind);
        }
    }

    /** A service call as the platform's RPC layer makes it: each JSON argument as the declared type. */
    public static Object call(String serviceName, String methodName, List<String> jsonArgs) {
        Object service = ServiceFactory.getService(serviceName);
        Method method = null;
        for (Method m : service.getClass().getMethods()) {
            if (m.getName().equalsIgnoreCase(methodName) && m.getParameterCount() == jsonArgs.size()) {
                method = m;
                break;
            }
        }
        Object[] args = new Object[jsonArgs.size()];
        if (method != null) {
            Type[] types = method.getGenericParameterTypes();
            for (int i = 0; i < args.length; i++) {
                args[i] = JSON.parseObject(jsonArgs.get(i), types[i]);
            }
        }
        return DISPATCH.invoke("kd.bos.service.ServiceFactory", serviceName, methodName, args);
    }

    private static Object invoke(String className, String methodName, Object... args) throws Exception {
        Object target = Class.forName(className).newInstance();
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == args.length) {
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(className + '.' + methodName);
    }

    /** Splits on blanks outside JSON brackets and quotes. */
    static List<String> tokenize(String line) {
        List<String> tokens = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        int depth = 0;
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            if (quoted) {
                if (ch == '\\' && i + 1 < line.length()) {
                    sb.append(ch).append(line.charAt(++i));
                    continue;
                }
                quoted = ch != '"';
            } else if (ch == '"') {
                quoted = true;
            } else if (ch == '{' || ch == '[') {
                depth++;
            } else if (ch == '}' || ch == ']') {
                depth--;
            } else if (Character.isWhitespace(ch) && depth == 0) {
                if (sb.length() > 0) {
                    tokens.add(sb.toString());
                    sb.setLength(0);
                }
                continue;
            }
            sb.append(ch);
        }
        if (sb.length() > 0) {
            tokens.add(sb.toString());
        }
        return tokens;
    }
}
