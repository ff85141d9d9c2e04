/*
 * Describes one contract party: the kind of entity it is, its name and its signing role. All three
 * fields are mutable and start as null.
 */
package kd.conc.conbs.common.pojo.inspect;

/**
 * 合同主体
 */
public class Subject {

    private SubjectEntityType subjectType;

    private String subjectName;

    /**
     * May be null. Holding a `SignRole` ties the party to one of that enum's four labels.
     */
    private SignRole subjectRole;

    public SubjectEntityType getSubjectType() {
        return subjectType;
    }

    public void setSubjectType(SubjectEntityType subjectType) {
        this.subjectType = subjectType;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public void setSubjectName(String subjectName) {
        this.subjectName = subjectName;
    }

    public SignRole getSubjectRole() {
        return subjectRole;
    }

    public void setSubjectRole(SignRole subjectRole) {
        this.subjectRole = subjectRole;
    }
}
