/*
 * Holds one year-and-term academic schedule as a plain mutable bean. Every field is a String that
 * starts as null and is written and read only through its matching getter and setter, which store
 * and return the value unchanged. The schedule stages are kept as parallel start/end pairs,
 * followed by user and course fields, and nothing in the class parses, validates or relates the
 * values to each other. It declares no constructor, equals, hashCode or toString, so instances
 * compare by identity.
 */
package kr.co.fensaza.MobileLearningCenterForPantech.model;

/**
 * 년도, 학기별 학사 일정을 관리하는 model 객체
 */
public class ProcessTerm {

    /**
     * Year and term are kept as text, so any comparison by a caller is string comparison: "1" and
     * "01" count as different terms.
     */
    private String process_year; // 연도
    private String process_term; // 학기
    
    /**
     * Each stage below is a start/end pair whose two halves are set independently. One may be null
     * while the other is filled, and nothing checks that start comes before end.
     */
    private String final_exam_start_date; // 종합시험 시작일
    private String final_exam_end_date; // 종합시험 종료일
    private String study_start_date; // 수강 시작일
    private String study_end_date; // 수강 종료일
    /**
     * Date text is stored exactly as given, with no fixed format. A caller ordering these values
     * as strings gets chronological order only for fixed-width, zero-padded text, since "9" sorts
     * after "10".
     */
    private String objection_enroll_start_date; // 이의신청 시작일
    private String objection_enroll_end_date; // 이의신청 종료일    
    private String unit_exam_start_date; // 단원평가 시작일
    private String unit_exam_end_date; // 단원평가 종료일
    /**
     * Numbered stages are separate fields rather than a list, so a quiz 3 would need a new field
     * pair plus four accessors, and code handling every quiz must name each field.
     */
    private String quiz_1_start_date; // 단원 퀴즈1 시작일
    private String quiz_1_end_date; // 단원 퀴즈1 종료일
    private String quiz_2_start_date; // 단원 퀴즈2 시작일
    private String quiz_2_end_date; // 단원 퀴즈2 종료일
   
    private String discussion_start_date; // 토론 시작일
    private String discussion_end_date; // 토론 종료일
    private String homework_start_date; // 과제 시작일
    private String homework_end_date; // 과제 종료일
    private String report_start_date; // 과제제출도움 시작일
    private String report_end_date; // 과제제출도움 종료일
    
    /**
     * Fields from here to face_exam_end_date follow the same pattern. The numbered groups hold
     * two, two, four, three and two pairs in the order they appear.
     */
    private String orientation_start_date; // 방문교육 시작일
    private String orientation_end_date; // 방문교육 종료일
    private String plan_feedback_1_start_date; // 학습계획 피드백1 시작일
    private String plan_feedback_1_end_date; // 학습계획 피드백1 종료일
    private String plan_feedback_2_start_date; // 학습계획 피드백2 시작일
    private String plan_feedback_2_end_date; // 학습계획 피드백2 종료일
    private String visit_discussion_1_start_date; // 방문토론1 시작일
    private String visit_discussion_1_end_date; // 방문토론1 종료일
    private String visit_discussion_2_start_date; // 방문토론2 시작일
    private String visit_discussion_2_end_date; // 방문토론2 종료일
    /**
     * The four simulation pairs are independent; nothing requires simulation 2 to start after
     * simulation 1 ends.
     */
    private String simulation_1_start_date; // 가상학습1 시작일
    private String simulation_1_end_date; // 가상학습1 종료일
    private String simulation_2_start_date; // 가상학습2 시작일
    private String simulation_2_end_date; // 가상학습2 종료일
    private String simulation_3_start_date; // 가상학습3 시작일
    private String simulation_3_end_date; // 가상학습3 종료일
    private String simulation_4_start_date; // 가상학습4 시작일
    private String simulation_4_end_date; // 가상학습4 종료일
    private String visit_report_1_start_date; // 방문리포트1 시작일
    private String visit_report_1_end_date; // 방문리포트1 종료일
    private String visit_report_2_start_date; // 방문리포트2 시작일
    private String visit_report_2_end_date; // 방문리포트2 종료일
    private String visit_report_3_start_date; // 방문리포트3 시작일
    private String visit_report_3_end_date; // 방문리포트3 종료일
    private String plan_submit_1_start_date; // 학습계획서1 시작일
    private String plan_submit_1_end_date; // 학습계획서1 종료일
    private String plan_submit_2_start_date; // 학습계획서2 시작일
    private String plan_submit_2_end_date; // 학습계획서2 종료일
    private String face_study_start_date; // 면대면 교육 시작일
    private String face_study_end_date; // 면대면 교육 종료일
    private String face_exam_start_date; // 면대면 평가 시작일
    private String face_exam_end_date; // 면대면 평가 종료일
    
    /**
     * User and course fields share the object with the schedule. The same term for two users
     * therefore needs two instances, each with its own copy of every date field.
     */
    private String user_id; // 유저 아이디
    private String user_nm; // 유저 명 
    private String course_type; // 과정 타입 
    private String course_type_nm; // 과정 타입 명
    
    /**
     * Getters return the stored reference directly and return null until the matching setter runs,
     * so callers formatting a value should check for null first.
     */
    public String getProcess_year() {
        return process_year;
    }

    /**
     * Setters accept any String, including null and empty text. A second call overwrites the first
     * and keeps no record of the earlier value.
     */
    public void setProcess_year(String process_year) {
        this.process_year = process_year;
    }

    public String getProcess_term() {
        return process_term;
    }

    public void setProcess_term(String process_term) {
        this.process_term = process_term;
    }
    
    /**
     * No field is volatile and no accessor is synchronized, so an instance written on one thread
     * and read on another needs outside synchronization or a safe handoff.
     */
    public String getFinal_exam_start_date() {
        return final_exam_start_date;
    }

    public void setFinal_exam_start_date(String final_exam_start_date) {
        this.final_exam_start_date = final_exam_start_date;
    }

    /**
     * Final exam end is kept apart from final exam start, so a caller computing the exam length
     * must parse both values itself.
     */
    public String getFinal_exam_end_date() {
        return final_exam_end_date;
    }

    public void setFinal_exam_end_date(String final_exam_end_date) {
        this.final_exam_end_date = final_exam_end_date;
    }

    /**
     * Study start and end bound the study period only by name; no other pair is checked against
     * them here.
     */
    public String getStudy_start_date() {
        return study_start_date;
    }

    public void setStudy_start_date(String study_start_date) {
        this.study_start_date = study_start_date;
    }

    public String getStudy_end_date() {
        return study_end_date;
    }

    public void setStudy_end_date(String study_end_date) {
        this.study_end_date = study_end_date;
    }

    /**
     * Getter and setter names keep the field's underscores, so objection_enroll_start_date pairs
     * with getObjection_enroll_start_date. A rename must change all three names to keep that
     * pattern.
     */
    public String getObjection_enroll_start_date() {
        return objection_enroll_start_date;
    }

    public void setObjection_enroll_start_date(String objection_enroll_start_date) {
        this.objection_enroll_start_date = objection_enroll_start_date;
    }

    public String getObjection_enroll_end_date() {
        return objection_enroll_end_date;
    }

    public void setObjection_enroll_end_date(String objection_enroll_end_date) {
        this.objection_enroll_end_date = objection_enroll_end_date;
    }
    
    /**
     * Unit exam and final exam pairs are independent; nothing orders unit exam dates before final
     * exam dates.
     */
    public String getUnit_exam_start_date() {
        return unit_exam_start_date;
    }

    public void setUnit_exam_start_date(String unit_exam_start_date) {
        this.unit_exam_start_date = unit_exam_start_date;
    }

    public String getUnit_exam_end_date() {
        return unit_exam_end_date;
    }

    public void setUnit_exam_end_date(String unit_exam_end_date) {
        this.unit_exam_end_date = unit_exam_end_date;
    }

    /**
     * Quiz 1 and quiz 2 accessors are separate methods, so selecting a quiz by number means
     * branching to the right getter.
     */
    public String getQuiz_1_start_date() {
        return quiz_1_start_date;
    }

    public void setQuiz_1_start_date(String quiz_1_start_date) {
        this.quiz_1_start_date = quiz_1_start_date;
    }

    public String getQuiz_1_end_date() {
        return quiz_1_end_date;
    }

    public void setQuiz_1_end_date(String quiz_1_end_date) {
        this.quiz_1_end_date = quiz_1_end_date;
    }

    public String getQuiz_2_start_date() {
        return quiz_2_start_date;
    }

    public void setQuiz_2_start_date(String quiz_2_start_date) {
        this.quiz_2_start_date = quiz_2_start_date;
    }

    public String getQuiz_2_end_date() {
        return quiz_2_end_date;
    }

    public void setQuiz_2_end_date(String quiz_2_end_date) {
        this.quiz_2_end_date = quiz_2_end_date;
    }

    /**
     * Discussion dates are distinct from the visit discussion pairs further down, and each is read
     * through its own getter.
     */
    public String getDiscussion_start_date() {
        return discussion_start_date;
    }

    public void setDiscussion_start_date(String discussion_start_date) {
        this.discussion_start_date = discussion_start_date;
    }

    public String getDiscussion_end_date() {
        return discussion_end_date;
    }

    public void setDiscussion_end_date(String discussion_end_date) {
        this.discussion_end_date = discussion_end_date;
    }

    /**
     * Homework and report pairs are set and read independently; setting one leaves the other
     * untouched.
     */
    public String getHomework_start_date() {
        return homework_start_date;
    }

    public void setHomework_start_date(String homework_start_date) {
        this.homework_start_date = homework_start_date;
    }

    public String getHomework_end_date() {
        return homework_end_date;
    }

    public void setHomework_end_date(String homework_end_date) {
        this.homework_end_date = homework_end_date;
    }

    public String getReport_start_date() {
        return report_start_date;
    }

    public void setReport_start_date(String report_start_date) {
        this.report_start_date = report_start_date;
    }

    public String getReport_end_date() {
        return report_end_date;
    }

    public void setReport_end_date(String report_end_date) {
        this.report_end_date = report_end_date;
    }

    /**
     * Orientation has a single start/end pair, unlike the numbered groups that follow it.
     */
    public String getOrientation_start_date() {
        return orientation_start_date;
    }

    public void setOrientation_start_date(String orientation_start_date) {
        this.orientation_start_date = orientation_start_date;
    }

    public String getOrientation_end_date() {
        return orientation_end_date;
    }

    public void setOrientation_end_date(String orientation_end_date) {
        this.orientation_end_date = orientation_end_date;
    }

    /**
     * Plan feedback accessors take and return text only; passing null clears a value set earlier.
     */
    public String getPlan_feedback_1_start_date() {
        return plan_feedback_1_start_date;
    }

    public void setPlan_feedback_1_start_date(String plan_feedback_1_start_date) {
        this.plan_feedback_1_start_date = plan_feedback_1_start_date;
    }

    public String getPlan_feedback_1_end_date() {
        return plan_feedback_1_end_date;
    }

    public void setPlan_feedback_1_end_date(String plan_feedback_1_end_date) {
        this.plan_feedback_1_end_date = plan_feedback_1_end_date;
    }

    public String getPlan_feedback_2_start_date() {
        return plan_feedback_2_start_date;
    }

    public void setPlan_feedback_2_start_date(String plan_feedback_2_start_date) {
        this.plan_feedback_2_start_date = plan_feedback_2_start_date;
    }

    public String getPlan_feedback_2_end_date() {
        return plan_feedback_2_end_date;
    }

    public void setPlan_feedback_2_end_date(String plan_feedback_2_end_date) {
        this.plan_feedback_2_end_date = plan_feedback_2_end_date;
    }

    /**
     * Visit discussion 1 and 2 share no start or end, so a caller showing both periods reads four
     * fields.
     */
    public String getVisit_discussion_1_start_date() {
        return visit_discussion_1_start_date;
    }

    public void setVisit_discussion_1_start_date(String visit_discussion_1_start_date) {
        this.visit_discussion_1_start_date = visit_discussion_1_start_date;
    }

    public String getVisit_discussion_1_end_date() {
        return visit_discussion_1_end_date;
    }

    public void setVisit_discussion_1_end_date(String visit_discussion_1_end_date) {
        this.visit_discussion_1_end_date = visit_discussion_1_end_date;
    }

    public String getVisit_discussion_2_start_date() {
        return visit_discussion_2_start_date;
    }

    public void setVisit_discussion_2_start_date(String visit_discussion_2_start_date) {
        this.visit_discussion_2_start_date = visit_discussion_2_start_date;
    }

    public String getVisit_discussion_2_end_date() {
        return visit_discussion_2_end_date;
    }

    public void setVisit_discussion_2_end_date(String visit_discussion_2_end_date) {
        this.visit_discussion_2_end_date = visit_discussion_2_end_date;
    }

    /**
     * Simulation accessors run from 1 to 4 with no shared setter, so filling all four periods
     * takes eight calls.
     */
    public String getSimulation_1_start_date() {
        return simulation_1_start_date;
    }

    public void setSimulation_1_start_date(String simulation_1_start_date) {
        this.simulation_1_start_date = simulation_1_start_date;
    }

    public String getSimulation_1_end_date() {
        return simulation_1_end_date;
    }

    public void setSimulation_1_end_date(String simulation_1_end_date) {
        this.simulation_1_end_date = simulation_1_end_date;
    }

    public String getSimulation_2_start_date() {
        return simulation_2_start_date;
    }

    public void setSimulation_2_start_date(String simulation_2_start_date) {
        this.simulation_2_start_date = simulation_2_start_date;
    }

    public String getSimulation_2_end_date() {
        return simulation_2_end_date;
    }

    public void setSimulation_2_end_date(String simulation_2_end_date) {
        this.simulation_2_end_date = simulation_2_end_date;
    }

    public String getSimulation_3_start_date() {
        return simulation_3_start_date;
    }

    public void setSimulation_3_start_date(String simulation_3_start_date) {
        this.simulation_3_start_date = simulation_3_start_date;
    }

    public String getSimulation_3_end_date() {
        return simulation_3_end_date;
    }

    public void setSimulation_3_end_date(String simulation_3_end_date) {
        this.simulation_3_end_date = simulation_3_end_date;
    }

    public String getSimulation_4_start_date() {
        return simulation_4_start_date;
    }

    public void setSimulation_4_start_date(String simulation_4_start_date) {
        this.simulation_4_start_date = simulation_4_start_date;
    }

    public String getSimulation_4_end_date() {
        return simulation_4_end_date;
    }

    public void setSimulation_4_end_date(String simulation_4_end_date) {
        this.simulation_4_end_date = simulation_4_end_date;
    }

    /**
     * Visit report accessors cover three pairs, one more than the visit discussion group above.
     */
    public String getVisit_report_1_start_date() {
        return visit_report_1_start_date;
    }

    public void setVisit_report_1_start_date(String visit_report_1_start_date) {
        this.visit_report_1_start_date = visit_report_1_start_date;
    }

    public String getVisit_report_1_end_date() {
        return visit_report_1_end_date;
    }

    public void setVisit_report_1_end_date(String visit_report_1_end_date) {
        this.visit_report_1_end_date = visit_report_1_end_date;
    }

    public String getVisit_report_2_start_date() {
        return visit_report_2_start_date;
    }

    public void setVisit_report_2_start_date(String visit_report_2_start_date) {
        this.visit_report_2_start_date = visit_report_2_start_date;
    }

    public String getVisit_report_2_end_date() {
        return visit_report_2_end_date;
    }

    public void setVisit_report_2_end_date(String visit_report_2_end_date) {
        this.visit_report_2_end_date = visit_report_2_end_date;
    }

    public String getVisit_report_3_start_date() {
        return visit_report_3_start_date;
    }

    public void setVisit_report_3_start_date(String visit_report_3_start_date) {
        this.visit_report_3_start_date = visit_report_3_start_date;
    }

    public String getVisit_report_3_end_date() {
        return visit_report_3_end_date;
    }

    public void setVisit_report_3_end_date(String visit_report_3_end_date) {
        this.visit_report_3_end_date = visit_report_3_end_date;
    }


    /**
     * Plan submit pairs 1 and 2 are separate from plan feedback pairs 1 and 2; the matching
     * numbers do not link the two groups in this class.
     */
    public String getPlan_submit_1_start_date() {
        return plan_submit_1_start_date;
    }

    public void setPlan_submit_1_start_date(String plan_submit_1_start_date) {
        this.plan_submit_1_start_date = plan_submit_1_start_date;
    }

    public String getPlan_submit_1_end_date() {
        return plan_submit_1_end_date;
    }

    public void setPlan_submit_1_end_date(String plan_submit_1_end_date) {
        this.plan_submit_1_end_date = plan_submit_1_end_date;
    }

    public String getPlan_submit_2_start_date() {
        return plan_submit_2_start_date;
    }

    public void setPlan_submit_2_start_date(String plan_submit_2_start_date) {
        this.plan_submit_2_start_date = plan_submit_2_start_date;
    }

    public String getPlan_submit_2_end_date() {
        return plan_submit_2_end_date;
    }

    public void setPlan_submit_2_end_date(String plan_submit_2_end_date) {
        this.plan_submit_2_end_date = plan_submit_2_end_date;
    }

    /**
     * Face study and face exam each have one pair and are the last schedule fields before the user
     * and course data.
     */
    public String getFace_study_start_date() {
        return face_study_start_date;
    }

    public void setFace_study_start_date(String face_study_start_date) {
        this.face_study_start_date = face_study_start_date;
    }

    public String getFace_study_end_date() {
        return face_study_end_date;
    }

    public void setFace_study_end_date(String face_study_end_date) {
        this.face_study_end_date = face_study_end_date;
    }

    /**
     * Because end dates are stored as plain text, checking whether a stage is still open is left
     * to the caller, who must parse both halves.
     */
    public String getFace_exam_start_date() {
        return face_exam_start_date;
    }

    public void setFace_exam_start_date(String face_exam_start_date) {
        this.face_exam_start_date = face_exam_start_date;
    }

    public String getFace_exam_end_date() {
        return face_exam_end_date;
    }

    public void setFace_exam_end_date(String face_exam_end_date) {
        this.face_exam_end_date = face_exam_end_date;
    }

    /**
     * The user ID here is just a stored value; this class neither reads it from nor compares it
     * with any login state.
     */
    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getUser_nm() {
        return user_nm;
    }

    public void setUser_nm(String user_nm) {
        this.user_nm = user_nm;
    }

    /**
     * course_type and course_type_nm are set separately, so nothing keeps the name consistent with
     * the type value.
     */
    public String getCourse_type() {
        return course_type;
    }

    public void setCourse_type(String course_type) {
        this.course_type = course_type;
    }

    public String getCourse_type_nm() {
        return course_type_nm;
    }

    /**
     * Like every setter here this returns void, so calls cannot be chained on one instance.
     */
    public void setCourse_type_nm(String course_type_nm) {
        this.course_type_nm = course_type_nm;
    }
    
}
