/*
 * Turns any exception thrown while handling a request into the "errorView" view, instead of
 * leaving it to the container. The view gets a one-entry map exposed under the model name "model",
 * with the exception message stored under "error".
 */
package com.branerix.erpln.log.web;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.HandlerExceptionResolver;
import org.springframework.web.servlet.ModelAndView;

public class GenericExceptionHandler implements HandlerExceptionResolver {

	@Override
    public ModelAndView resolveException(HttpServletRequest request,
            HttpServletResponse response, Object handler, Exception exception) {
	    
            boolean isLogFileException = exception instanceof FileNotFoundException
                            || exception instanceof NullPointerException;
            if (isLogFileException || exception.getCause() instanceof FileNotFoundException || exception instanceof Exception) {
                Map<String, Object> errorModel = new HashMap<>();
                // getMessage() may be null, so the view can receive a null "error" entry; the
                // exception type itself is not passed on.
                errorModel.put("error", exception.getMessage());
                return new ModelAndView("errorView", "model", errorModel);
            }
            return null;
    }
}
