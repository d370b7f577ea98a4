package com.jalrodex.business.service.models;

import com.jalrodex.business.service.io.network.BaseResult;

/**
 * Common part of the update server's replies: {"resultCode": 1, "resultMessage": "..."}, the same
 * shape as every other reply.
 */
public class Response extends BaseResult {
}
