/*
 * Turns XML elements into business objects one at a time, creating each through the element
 * class's public no-argument constructor. Built from a SQL query, it fetches one batch during
 * construction and another whenever the current batch is used up. Built from a ready vector, it
 * walks only that vector.
 */
package com.garrarix.b3.boi1;

import com.branerix.erpln.jca.sqlclient.BaanSQLQuery;

import java.lang.reflect.Constructor;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * Iterates over the result of a BOI method 
 * returning an iterator.
 */
public class
    XMLIterator
    implements Iterator
{

    /**
     * Constructor.
     * 
     * @param query the Baan SQL query that will provide the data
     */
    XMLIterator(BaanSQLQuery query,Class<?> cl )throws Exception
    {
        this.m_query = query;
        m_constructor=cl.getConstructor();
        getDataSet();
    }

    /**
     * Constructor.
     * 
     * @param dataset the data
     */
    XMLIterator(Vector<Element> dataset,Class<?> cl) throws Exception
    {
        this.m_dataset = dataset;
        m_constructor=cl.getConstructor();
    }

    private void
    getDataSet() 
    	throws BoiException
    {
    	try
    	{	m_moreData=m_query.executeSingleFetch();
    		m_dataset=m_query.getDataset();
    		m_location=0;
    		if (!m_moreData)
    			m_query.detachConnection();
    	}
       	catch (Exception e) 
       	{	throw new BoiException("Execute Baan SQL Query failed",e);
       	}
    }

 

    public boolean
    hasMoreElements()
    	throws BoiException, BoiApplicationException
    {
        // Fetches again only when the batch is used up and the last fetch reported more data. A
        // new batch can be empty, and then this returns false.
        if (m_moreData &&
            m_location >= m_dataset.size())
           getDataSet();
        return m_location < m_dataset.size();
    }

    public BusinessObject
    nextElement()
    	throws BoiException
    {
        if (!hasMoreElements())
            throw new BoiException("No more data to fetch");
        try
        {
        BusinessObject bz=(BusinessObject)m_constructor.newInstance();
        bz.setInternalXMLContent((Element)m_dataset.get(m_location));
        // The position advances only after the object is built and filled, so a failure leaves the
        // same element to be read next.
        m_location++;	      	
        return bz;
        }
        catch (Exception e)
        {	throw new BoiException("Failed to create BusinessObject from Iterator",e);
        }
    }
    
    
    //===Memberdata=================================================
    

    
    private BaanSQLQuery m_query;
    private Vector<Element> m_dataset;
    private boolean m_moreData = false;
    private int m_location = 0;
    Constructor<?> m_constructor;

}
