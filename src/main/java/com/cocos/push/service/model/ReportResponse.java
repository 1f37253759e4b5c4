package com.cocos.push.service.model;

/** The answer to the 2002 report: nothing in it is read. */
public class ReportResponse {
}
