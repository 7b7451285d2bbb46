package com.seltarix.icm.csdlxy.bean;

import java.io.Serializable;

public class QCRuleInfo implements Serializable {

	private static final long serialVersionUID = 1L;
}
