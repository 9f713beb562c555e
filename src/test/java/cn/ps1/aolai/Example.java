/*
 * Drives one request from the command line. It builds a Spring web context by scanning the package
 * with a mock servlet context, then binds a mock request to the thread so that injected request
 * proxies resolve. It sets "k" to the app key and, when given, "jsonstr" to the second argument,
 * and certifies the request through ThirdService. It then invokes the no-argument LayoutService
 * method named by the first argument and prints its result as JSON.
 */
package cn.ps1.aolai;

import cn.ps1.aolai.service.LayoutService;
import cn.ps1.aolai.service.ThirdService;
import cn.ps1.aolai.service.UtilsService;
import cn.ps1.aolai.utils.ConfUtil;

import java.lang.reflect.InvocationTargetException;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;

/**
 * A caller's part in one request: certifyWith() with the app key and jsonstr, then the
 * LayoutService method that the first argument names. Usage: Example method [jsonstr]
 */
public class Example {

    public static AnnotationConfigWebApplicationContext context() {
        AnnotationConfigWebApplicationContext ctx = new AnnotationConfigWebApplicationContext();
        ctx.setServletContext(new MockServletContext());
        // Scanning the whole package builds every service, including the Redis pool, so their
        // settings must be present.
        ctx.scan("cn.ps1.aolai");
        ctx.refresh();
        return ctx;
    }

    /** A new request bound to this thread. */
    public static MockHttpServletRequest bind() {
        MockHttpServletRequest req = new MockHttpServletRequest();
        // Must come before any bean call that reads the request, since the injected request
        // resolves through this binding.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(req));
        return req;
    }

    public static void main(String[] args) throws Exception {
        try (AnnotationConfigWebApplicationContext ctx = context()) {
            MockHttpServletRequest req = bind();
            req.setParameter("k", ConfUtil.appKey());
            if (args.length > 1) {
                req.setParameter("jsonstr", args[1]);
            }
            ctx.getBean(ThirdService.class).certifyWith();
            try {
                // Only public no-argument methods can be named; an unknown name throws
                // NoSuchMethodException out of main.
                Object result = LayoutService.class.getMethod(args[0]).invoke(ctx.getBean(LayoutService.class));
                System.out.println(ctx.getBean(UtilsService.class).obj2Str(result));
            } catch (InvocationTargetException e) {
                // A FailedException inside prints only its reason, for example invalidParams.
                System.out.println(e.getCause().getMessage());
            }
        }
    }
}
