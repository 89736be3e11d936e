/*
 * Checked exception that keeps the array of DOM parameter elements given at construction.
 */
package com.hs.frmwk.server.commands.dispatcher;

import com.hs.frmwk.xml.dom.Element;

public class InvalidArgumentOrderException extends Exception
{

    Element[] params;

    public InvalidArgumentOrderException(Element[] params)
    {
        this.params = params;
    }

}
