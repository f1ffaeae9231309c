/*
 * Serves the log configuration form at /logconfig.htm. The @ModelAttribute method builds a fresh
 * Log4jConfigurationManager from the log4j file path for each request. GET shows it in the
 * "logconfiguration" view. POST binds the submitted fields onto that object, validates them with
 * LogValidator and normalizes the log file path. It then either shows the form again with its
 * errors, or writes the configuration and shows the success view.
 */
package com.branerix.erpln.log.web;

import com.branerix.erpln.log.Log4jConfigurationManager;
import com.branerix.erpln.soap.servlet.ServletUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.support.SessionStatus;

@Controller
@RequestMapping("/logconfig.htm")
public class LogConfigurationController {

    @Autowired
    private LogValidator logValidator;

    @ModelAttribute("logger")
    public Log4jConfigurationManager getLog4jConfigurationManager() {
        // The path comes from the servlet context attribute that LogUtils reads, so an invalid
        // attribute makes it throw IllegalArgumentException before either handler runs.
        return new Log4jConfigurationManager(LogUtils.getLog4jPath(ServletUtils.getServletContext()));
    }

    @RequestMapping(method = RequestMethod.GET)
    public String initForm(Model model) {
        model.addAttribute("logger", getLog4jConfigurationManager());

        return "logconfiguration";
    }

    @RequestMapping(method = RequestMethod.POST)
    public String processSubmit(@ModelAttribute("logger") Log4jConfigurationManager log4jConfigurationManager,
            BindingResult result, SessionStatus status) {

        // Validation runs on the path as typed, before the slash rewrite below. Only the rewritten
        // form is saved, so "C:\logs\app.log" is checked as entered and stored as
        // "C:/logs/app.log".
        logValidator.validate(log4jConfigurationManager, result);

        {
            String fileLocation = log4jConfigurationManager.getLogFileLocation();
            if (fileLocation.contains("\\")) {
                fileLocation = fileLocation.replace("\\", "/");
                log4jConfigurationManager.setLogFileLocation(fileLocation);
            }
        }

        if (result.hasErrors()) {
            return "logconfiguration";
        } else {
            status.setComplete();
        }

        // Reached only when the BindingResult has no errors, so invalid input is never written.
        log4jConfigurationManager.saveLog4jConfiguration();

        return "logconfigurationsuccess";
    }
}
