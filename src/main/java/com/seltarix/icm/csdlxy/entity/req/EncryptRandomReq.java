package com.seltarix.icm.csdlxy.entity.req;

public class EncryptRandomReq {
}
