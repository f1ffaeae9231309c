/*
 * Runs a named BDE method over a JCA connection with JSON in and out: the JSON request becomes
 * XML, is sent as a request record through an interaction, and the XML reply is turned back into
 * JSON. Two converter factories are built once at class load, sharing one JSON stream factory
 * chosen by a system property. A BDEException still yields JSON output, built from its result
 * payload, and its return value becomes the method result.
 */
package com.branerix.erpln.json4bde;

import com.branerix.erpln.jca.BDEException;
import com.branerix.erpln.jca.BDERequestRecord;
import com.branerix.erpln.jca.BDEResponseRecord;
import com.branerix.erpln.jca.ConnectionImpl;
import com.branerix.erpln.jca.InteractionSpecBde;

import de.odysseus.staxon.json.JsonXMLConfigBuilder;
import de.odysseus.staxon.json.JsonXMLInputFactory;
import de.odysseus.staxon.json.JsonXMLOutputFactory;
import de.odysseus.staxon.json.stream.JsonStreamFactory;
import de.odysseus.staxon.json.stream.jackson.JacksonStreamFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.resource.ResourceException;
import javax.resource.cci.Interaction;

public class JsonBdeHandler
{
    private static final JsonXMLOutputFactory JSON_OUT;
    private static final JsonXMLInputFactory JSON_IN;
    static
    {
        JsonStreamFactory streamFactory = getJsonStreamFactoryInstance();
        // autoPrimitive is off on both sides, so JSON numbers and booleans come from the explicit
        // # markers handled in JsonStreamWriter rather than from guessing on plain text.
        JSON_OUT = new JsonXMLOutputFactory(new JsonXMLConfigBuilder().multiplePI(true).autoPrimitive(false).build(), streamFactory);
        JSON_IN = new JsonXMLInputFactory(new JsonXMLConfigBuilder().multiplePI(false).autoPrimitive(false).build(), streamFactory);
    }

    /**
     * Null when built through the package-private no-argument constructor; only the converters are
     * then usable.
     */
    private final ConnectionImpl m_connection;

    /**
     * Each handler has its own converters, but they share the static factories.
     */
    private final Xml2Json m_toJson = new Xml2Json(JSON_OUT);
    private final Json2Xml m_toXml = new Json2Xml(JSON_IN);

    /**
     * Returns a new handler on every call; nothing is cached.
     */
    public static JsonBdeHandler getInstance(ConnectionImpl a_jcaConnection)
    {
        return new JsonBdeHandler(a_jcaConnection);
    }

    /**
     * Buffers the whole JSON response in memory; the numeric result of the stream variant is
     * discarded, so a BDE error shows only in the returned JSON.
     */
    public byte[] executeBDE(String a_bdeName,
                             String a_bdeMethod,
                             byte[] a_jsonRequest) throws ResourceException,
                                                          IOException
    {
        ByteArrayOutputStream jsonResponse = new ByteArrayOutputStream();
        executeBDE(a_bdeName, a_bdeMethod, new ByteArrayInputStream(a_jsonRequest), jsonResponse);
        return jsonResponse.toByteArray();
    }

    /**
     * Returns 0 on success, the BDEException return value on a BDE error, and 1 when execution
     * gave a null response record, in which case no JSON is written.
     */
    public int executeBDE(String a_bdeName,
                          String a_bdeMethod,
                          InputStream a_jsonRequest,
                          OutputStream a_jsonResponse) throws ResourceException,
                                                              IOException
    {
        int result = 1;
        try
        {
            InteractionSpecBde ispec = new InteractionSpecBde();
            ispec.setBdeName(a_bdeName);
            ispec.setBdeMethod(a_bdeMethod);

            ByteArrayOutputStream xmlRequest = new ByteArrayOutputStream();
            // Consumes and closes the caller's request stream; the XML request is collected fully
            // in memory before sending.
            m_toXml.convert(a_jsonRequest, xmlRequest);

            BDERequestRecord requestRecord = new BDERequestRecord();
            requestRecord.setData(xmlRequest.toByteArray());

            Interaction inter = m_connection.createInteraction();
            BDEResponseRecord responseRecord;
            try
            {
                // The cast assumes the interaction answers a BDE spec with a BDEResponseRecord.
                responseRecord = (BDEResponseRecord)inter.execute(ispec, requestRecord);
            }
            finally
            {
                // Closing in finally releases the interaction even when execute throws.
                inter.close();
            }

            if (responseRecord != null)
            {
                m_toJson.convert(new ByteArrayInputStream(responseRecord.getResponse()), a_jsonResponse);
                result = 0;
            }
        }
        catch (BDEException e)
        {
                // The BDE error payload is converted exactly like a normal response; other
                // ResourceExceptions and IOExceptions propagate unchanged.
                m_toJson.convert(new ByteArrayInputStream(e.getResult()), a_jsonResponse);
                result = e.getReturnValue();
        }
        return result;
    }

    JsonBdeHandler()
    {
        this(null);
    }

    /**
     * Package-private; gives access to the converters without going through executeBDE.
     */
    Xml2Json getXml2Json()
    {
        return m_toJson;
    }

    Json2Xml getJson2Xml()
    {
        return m_toXml;
    }

    private JsonBdeHandler(ConnectionImpl a_connection)
    {
        m_connection = a_connection;
    }
    
    /**
     * Returns the JsonStreamFactory instance.
     * 
     * The system property "com.branerix.erpln.json.stream.factory" can be used to set the JsonStreamFactory class to
     * be used, given relative to the package "de.odysseus.staxon.json.stream"; by default the JacksonStreamFactory is used.
     * 
     * @return instance of JsonStreamFactory
     */
    static JsonStreamFactory getJsonStreamFactoryInstance()
    {
        // The default is created first so the warning can name it and so it stays the result when
        // loading fails.
        JsonStreamFactory result = new JacksonStreamFactory();

        final String JSON_STREAM_FACTORY = "com.branerix.erpln.json.stream.factory";
        String className = System.getProperty(JSON_STREAM_FACTORY);
        if (className != null)
        {
            try
            {
                // A value such as jackson.JacksonStreamFactory resolves to a class in that
                // package; a reflective failure keeps the default and only prints a warning.
                result = (JsonStreamFactory)Class.forName("de.odysseus.staxon.json.stream." + className).newInstance();
            }
            catch (ReflectiveOperationException e)
            {
                System.err.println("Value \"" + className + "\" of Java system property \"" + JSON_STREAM_FACTORY + "\" not recognized; using default " + result.getClass().getSimpleName());
            }
        }
        return result;
    }
}
