/*
 * Serializable command payload held by CommandItem; implementations supply only JSON.
 */
package com.jalrodex.business.service.models.message.command;

import java.io.Serializable;

public interface ICommand extends Serializable {

    String toJson();
}
