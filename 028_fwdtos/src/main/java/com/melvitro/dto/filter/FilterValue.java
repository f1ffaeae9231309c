package com.melvitro.dto.filter;

/**
 * One condition of a filter: the field (slot index of the element's DTO), the comparison
 * operator and the value it is compared with.
 */
public class FilterValue
{
    private final int    fieldIndex;
    private final String operator;
    private final Object value;

    public FilterValue( int fieldIndex, String operator, Object value )
    {
        this.fieldIndex = fieldIndex;
        this.operator = operator;
        this.value = value;
    }

    public int getFieldIndex()
    {
        return fieldIndex;
    }

    public String getOperator()
    {
        return operator;
    }

    public Object getValue()
    {
        return value;
    }
}
