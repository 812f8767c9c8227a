/*
 * Describes a filter on the given reference locators: a match type plus the operands that type
 * needs. Each static factory picks one of three private constructors, and each constructor fills
 * only its own subset of fields, leaving the rest null or false. Reading throws, and writing falls
 * back to BaseRequest, which emits nothing.
 */
package com.zendeno.core.comm.message;

import com.zendeno.agent.util.CustomDataInput;
import com.zendeno.core.classdump.ReferenceLocator;
import com.zendeno.core.comm.request.MatchType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FilterRule extends BaseRequest
{
    /**
     * The initial empty list is always replaced, because every constructor assigns items, possibly
     * with null.
     */
    private List<ReferenceLocator> items = new ArrayList<ReferenceLocator>();
    private MatchType type;
    private boolean negated;

    private Object value;
    private Object secondValue;
    private File file;
    private String expression;
    private String secondExpression;

    private boolean matchAll;

    /**
     * Sets matchAll and stores the whole array as value; secondValue stays null and negated stays
     * false.
     */
    public static FilterRule createWithArray(int requestId, List items, MatchType type, Object[] values)
    {
        return new FilterRule(requestId, items, type, true, values, null);
    }

    public static FilterRule createWithString(int requestId, List items, MatchType type, String value, boolean negated)
    {
        return new FilterRule(requestId, items, type, value, negated);
    }

    public static FilterRule createWithType(int requestId, List items, MatchType type)
    {
        // For types that need no operand: value stays null and negated stays false.
        return new FilterRule(requestId, items, type, null, false);
    }

    /**
     * Stores the same object as both value and secondValue, so code that reads either operand sees
     * the one value; createWithValuePair takes two distinct operands.
     */
    public static FilterRule createWithValue(int requestId, List items, Object value)
    {
        return new FilterRule(requestId, items, MatchType.PRIMITIVE_VALUE, true, value, value);
    }

    public static FilterRule createWithValuePair(int requestId, List items, Object value, Object secondValue)
    {
        return new FilterRule(requestId, items, MatchType.PRIMITIVE_VALUE, true, value, secondValue);
    }

    /**
     * EXPRESSION rules store the file, put functionName in expression and put typeName in
     * secondExpression; value, matchAll and negated keep their defaults.
     */
    public static FilterRule createWithFile(int requestId, List items, File file, String functionName, String typeName)
    {
        return new FilterRule(requestId, items, MatchType.EXPRESSION, file, functionName, typeName);
    }

    private FilterRule(int requestId, List items, MatchType type, File file, String functionName, String typeName)
    {
        super(requestId);
        this.items = items;
        this.type = type;
        this.file = file;
        this.expression = functionName;
        this.secondExpression = typeName;
    }

    private FilterRule(int requestId, List items, MatchType matchType, boolean matchAll, Object value, Object secondValue)
    {
        super(requestId);
        this.items = items;
        this.type = matchType;
        this.matchAll = matchAll;
        this.value = value;
        this.secondValue = secondValue;
    }

    private FilterRule(int requestId, List items, MatchType type, Object value, boolean negate)
    {
        super(requestId);
        this.items = items;
        this.type = type;
        this.value = value;
        this.negated = negate;
    }

    public void readCustom(CustomDataInput in, int protocolVersion) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    public List<ReferenceLocator> getItems()
    {
        return items;
    }

    public MatchType getType()
    {
        return type;
    }

    public Object getValue()
    {
        return value;
    }

    public Object getSecondValue()
    {
        return secondValue;
    }

    public boolean isNegated()
    {
        return negated;
    }

    public File getFile()
    {
        return file;
    }

    public String getExpression()
    {
        return expression;
    }

    public String getSecondExpression()
    {
        return secondExpression;
    }

    public boolean isMatchAll()
    {
        return matchAll;
    }
}
