package com.branerix.erpln.utils.oauth10;

/**
 * Interface to provide random string sequences
 *
 */
public interface Random {

    /**
     * Generate a random sequence for use in OAuth requests
     * 
     * @return random sequence string
     */
    public String getRandom();
}
