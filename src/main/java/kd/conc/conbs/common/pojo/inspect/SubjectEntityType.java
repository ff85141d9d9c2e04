/*
 * Three constants for the kind of entity a `Subject` is; they carry no data.
 */
package kd.conc.conbs.common.pojo.inspect;

/**
 * 合同主体类型
 */
public enum SubjectEntityType {

    ORG,

    SUPPLIER,

    CUSTOMER
}
