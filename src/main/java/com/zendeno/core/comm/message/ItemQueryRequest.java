/*
 * Holds one or two item collections and an IdKind under a request id, using BaseRequest's
 * serialization. The three-argument constructor supplies an immutable empty list as the second
 * collection, so getSecondItems is not null on that path.
 */
package com.zendeno.core.comm.message;

import java.util.Collection;
import java.util.Collections;

public class ItemQueryRequest extends BaseRequest
{
    private Collection items;
    private Collection secondItems;
    private IdKind idKind;

    public ItemQueryRequest(int id, Collection items, IdKind idKind)
    {
        this(id, items, Collections.emptyList(), idKind);
    }

    public ItemQueryRequest(int requestId, Collection items, Collection secondItems, IdKind idKind)
    {
        super(requestId);

        this.items = items;
        this.secondItems = secondItems;
        this.idKind = idKind;
    }

    public Collection getItems()
    {
        return items;
    }

    public Collection getSecondItems()
    {
        return secondItems;
    }

    public IdKind getIdKind()
    {
        return idKind;
    }
}
