/*
 * Row of the serial_no table, with Lombok generating getters, setters, equals, hashCode and
 * toString.
 */
package com.jalderix.common.entity;

import java.io.Serializable;
import java.time.LocalDate;

import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * （流水号）
 */
@Data
@Table(name="serial_no")
public class SerialNo implements Serializable {

    /**
     * Primary key used by the mapper's by-key operations.
     */
    @Id
    private String seqCode;
    private String seqPrefix;
    private Integer seqLpadLength;
    private Long seqNo;
    private String formatPattern;
    private String seqNoResetRule;
    private LocalDate lastestDate;
    private String seqVal;
    private Long version;
}
