/*
 * Expands {name} placeholders in a template by looking each name up in a map, in one left-to-right
 * pass over the characters. A name with no value, or a null value, is written back as {name}.
 */
package org.jclouds.http;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Map;

/**
 * A very simple mechanism to apply values to an URI/URL template consisting of placeholders for the
 * variable part, identified by "{...}".
 */
public class UriTemplates
{
    public static String expand(String template, Map<String, ?> variables)
    {
        // Templates shorter than three characters, such as "{x}", come back unchanged; a null
        // template fails here first.
        if(Preconditions.checkNotNull(template, "template").length() < 3)
        {
            return template.toString();
        }

        Preconditions.checkNotNull(variables, "variables for %s", template);
        boolean inVar = false;
        StringBuilder var = new StringBuilder();
        StringBuilder builder = new StringBuilder();

        for(char c : Lists.charactersOf(template))
        {
            switch(c)
            {
            case '{':
                inVar = true;
                continue;
            case '}':
                inVar = false;
                String key = var.toString();
                Object value = variables.get(var.toString());
                // With {"id": 7}, "/v/{id}" becomes "/v/7".
                if(value != null)
                {
                    builder.append(value);
                }
                else
                {
                    builder.append('{').append(key).append('}');
                }
                var.setLength(0);
                continue;
            default:
                // Text after an unclosed '{' stays buffered and never reaches the result, so "a{b"
                // yields "a".
                if(inVar)
                {
                    var.append(c);
                    continue;
                }
                else
                {
                    builder.append(c);
                }
            }
        }
        return builder.toString();
    }
}
