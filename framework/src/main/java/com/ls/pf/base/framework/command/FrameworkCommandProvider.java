/*
 * Adds Equinox console commands. grep runs another console command, captures its output through
 * WarpCommandInterpreter and prints the matching lines. lsbs prints the Spring bean names and
 * classes of each bundle named by id or symbolic name.
 */
package com.ls.pf.base.framework.command;

import com.ls.pf.base.framework.LocateServiceFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

import org.eclipse.osgi.framework.console.CommandInterpreter;
import org.eclipse.osgi.framework.console.CommandProvider;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.context.ApplicationContext;

public class FrameworkCommandProvider implements CommandProvider {


    private BundleContext context;


    public FrameworkCommandProvider(BundleContext context) {
        this.context = context;

    }

    /**
     * Reads line by line while the reader is ready and prints each line containing the pattern,
     * matched as a case-sensitive substring.
     */
    private static void search(BufferedReader reader, CommandInterpreter ci, String pattern) throws IOException {
        boolean reversed = false;
        while (reader.ready()) {
            String sline = reader.readLine();
            if (sline == null)
                break;
            if (reversed) {
                if (!sline.contains(pattern)) {
                    ci.println(sline);
                }
            } else {
                if (sline.contains(pattern)) {
                    ci.println(sline);
                }
            }
        }
    }


    /**
     * The first argument is the pattern; the remaining arguments are joined with spaces into the
     * command. For example, "grep ACTIVE ss" runs "ss" and prints only the lines containing
     * "ACTIVE".
     */
    public void _grep(CommandInterpreter ci) {
        String grepStr = ci.nextArgument();

        StringBuilder sb = new StringBuilder();
        String param = ci.nextArgument();
        while (param != null) {
            sb.append(param);
            sb.append(" ");
            param = ci.nextArgument();
        }
        // The wrapper must be created before execute, because its constructor redirects the
        // console output into its buffer.
        WarpCommandInterpreter wrapCi = new WarpCommandInterpreter(ci);
        wrapCi.execute(sb.toString());
        StringReader reader = new StringReader(wrapCi.toString());
        try {
            search(new BufferedReader(reader), ci, grepStr);
        } catch (Exception e) {
            e.printStackTrace();
            // If filtering fails, the whole captured output is printed instead.
            ci.println(wrapCi);

        }


    }

    /**
     * Each argument is tried as a bundle id. A non-numeric argument leaves -1, so it can only
     * match a symbolic name, compared case-insensitively.
     */
    public void _lsbs(CommandInterpreter ci) {
        String param;
        while ((param = ci.nextArgument()) != null) {
            long bundleId = -1;
            try {
                bundleId = Long.parseLong(param);
            } catch (Exception e) {
            }
            for (Bundle b : this.context.getBundles()) {
                try {
                    if (b == null || b.getSymbolicName() == null)
                        continue;
                    if (b.getBundleId() == bundleId || b.getSymbolicName().equalsIgnoreCase(param)) {
                        ApplicationContext context = LocateServiceFactory.getApplicationContext(b);
                        if (context != null) {
                            String[] beanDefinitions = context.getBeanDefinitionNames();
                            for (String beanDefinition : beanDefinitions) {
                                try {
                                    Object bean = context.getBean(beanDefinition);
                                    // A FactoryBean is replaced by the object it produces, so the
                                    // printed class is that product's class.
                                    if (FactoryBean.class.isInstance(bean)) {

                                        bean = ((FactoryBean) bean).getObject();

                                    }
                                    ci.println("Spring Beans(id class)========" + beanDefinition + "\t" + bean.getClass());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public String getHelp() {
        return "grep pattern command\r\n";
    }
}
