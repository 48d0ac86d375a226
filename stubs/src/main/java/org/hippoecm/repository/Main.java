// Stand-in for the web application that starts the repository.
package org.hippoecm.repository;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import javax.jcr.Session;
import javax.servlet.ServletContext;

import org.talvovia.cms7.services.context.HippoWebappContext;
import org.talvovia.cms7.services.context.HippoWebappContextRegistry;

import com.talvovia.repository.HippoEnterpriseRepository;

public final class Main {

    private Main() {
    }

    public static void main(final String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: Main <repository folder> <repository.xml, or - for the default> [folder...]");
            System.exit(2);
        }
        final List<URL> modules = new ArrayList<>();
        for (int i = 2; i < args.length; i++) {
            final File folder = new File(args[i]).getAbsoluteFile();
            if (new File(folder, "META-INF/hcm-site.yaml").isFile()) {
                HippoWebappContextRegistry.get().register(
                        new HippoWebappContext(HippoWebappContext.Type.SITE, siteContext(folder)));
            } else {
                modules.add(folder.toURI().toURL());
            }
        }
        Thread.currentThread().setContextClassLoader(
                new URLClassLoader(modules.toArray(new URL[0]), Main.class.getClassLoader()));

        final HippoRepository repository = HippoEnterpriseRepository.create(args[0], "-".equals(args[1]) ? null : args[1]);
        final Session session = repository.login("admin", "admin".toCharArray());
        session.logout();
        System.out.println("Repository at " + new File(args[0]).getAbsolutePath() + " is up");
        repository.close();
    }

    private static ServletContext siteContext(final File folder) throws IOException {
        final ClassLoader classLoader = new URLClassLoader(new URL[] {folder.toURI().toURL()}, null);
        return (ServletContext) Proxy.newProxyInstance(Main.class.getClassLoader(), new Class<?>[] {ServletContext.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getResourceAsStream":
                            final String path = (String) args[0];
                            final File file = new File(folder, path);
                            return path.startsWith("/") && file.isFile() ? new FileInputStream(file) : null;
                        case "getClassLoader":
                            return classLoader;
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        case "toString":
                            return "site " + folder;
                        // Any other ServletContext method throws here, whereas a servlet
                        // container's context implements all of them.
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
    }
}
