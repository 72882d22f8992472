/*
 * Finds the logging configuration path passed to the JVM by scanning the runtime input arguments
 * for the first one containing -Dlogging.config and taking the text after its equals sign. A
 * missing option, or one that matches neither pattern, is reported as IllegalStateException rather
 * than as a null path.
 */
package com.vallenix.insight.util;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogbackFileProvider {

    public static final String LOGFILE_OPTION = "-Dlogging.config";

    public String getPathToLogbackFile() throws IllegalStateException {

        RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();

        List<String> options = runtimeMxBean.getInputArguments();
        for(String arg : options){
            if (arg.contains(LOGFILE_OPTION)){
                return extractPathFromOption(arg);
            }
        }
        throw new IllegalStateException("Option '"+ LOGFILE_OPTION +"' not used for specify another logback file. Will be used default logback file.");
    }

    private String extractPathFromOption(String option) throws IllegalStateException{
        Pattern fsPath = Pattern.compile("(^.*=)(.*)");
        Pattern fileProtocol = Pattern.compile("(.*=)(file:\\/\\/)(.*.)");

        Matcher m = fileProtocol.matcher(option);
        if (m.find()){
            return m.group(3);
        }
        m = fsPath.matcher(option);
        if (m.find()){
            return m.group(2);
        }
        throw new IllegalStateException("Option '" + LOGFILE_OPTION +"' is set incorrectly");
    }
}
