package kr.co.fensaza.MobileLearningCenterForPantech.model;

/**
 * 학사 일정 한 건 (CalendarData API 의 list 항목): 연도, 학기, 날짜, 제목
 */
public class CalendarData {
    private String process_year; // 연도
    private String process_term; // 학기
    private String date; // 날짜 (yyyy-MM-dd)
    private String title; // 일정 제목

    public String getProcess_year() {
        return process_year;
    }

    public void setProcess_year(String process_year) {
        this.process_year = process_year;
    }

    public String getProcess_term() {
        return process_term;
    }

    public void setProcess_term(String process_term) {
        this.process_term = process_term;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
