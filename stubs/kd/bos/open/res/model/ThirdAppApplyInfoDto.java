package kd.bos.open.res.model;

/** Stand-in of the open platform's query of the third-party app record (the record of this data center). */
public class ThirdAppApplyInfoDto {
}
